/*
 * Reads and changes a user's SMS coin balance in Firestore, kept as one document per account email
 * in the SmsCoins collection with an existCount field. Each public call gets the email from
 * NataGeneralParams, logs in through InstallCheckerFirestore and works on that document; reads
 * block with Tasks.await, so callers must be off the main thread. Updates first create the
 * document with a zero balance when it is missing, then apply an increment, negative for spending.
 * Failures are logged and turned into 0, null or false instead of being thrown.
 */
package com.dordarel.nata.smscoins;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.common.base.Strings;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.dordarel.nata.common.NataGeneralParams;
import com.dordarel.nata.install.InstallCheckerFirestore;

import java.util.Objects;
import java.util.concurrent.ExecutionException;

public class NataFirestoreSmsCoins {
    private static final String TAG = NataFirestoreSmsCoins.class.getSimpleName();

    private final FirebaseFirestore firestore;

    public static final String FIRESTORE_SMS_COINS = "SmsCoins";

    private static final String FIRESTORE_SMS_EXIST_COUNT = "existCount";

    /**
     * Holder class gives a lazily created singleton; class initialization runs once, even with
     * concurrent getInstance calls.
     */
    private static class NataSmsCoinsHolder {
        private static final NataFirestoreSmsCoins instance = new NataFirestoreSmsCoins();
    }
    private NataFirestoreSmsCoins() {
        firestore = FirebaseFirestore.getInstance();
    }

    public static NataFirestoreSmsCoins getInstance() {
        return NataSmsCoinsHolder.instance;
    }

    /**
     * A missing email, a missing document or any failure all read as 0 coins.
     */
    public int getPurchasedSmsCoinsCount(final Context context) {
        NataFirestoreSmsCoinInfo nataFirestoreSmsCoinInfo = getNataFirestoreSmsCoinInfo(context);
        if(nataFirestoreSmsCoinInfo == null) {
            return 0;
        }

        return nataFirestoreSmsCoinInfo.getExistCount();
    }

    private NataFirestoreSmsCoinInfo getNataFirestoreSmsCoinInfo(final Context context) {
        String email = NataGeneralParams.getInstance(context).getSmsCoinsAccount();

        if(Strings.isNullOrEmpty(email)) {
            return null;
        }

        try {
            InstallCheckerFirestore.doLogin();

            DocumentReference docRef = firestore.collection(FIRESTORE_SMS_COINS).document(email);

            Task<DocumentSnapshot> task = docRef.get();

            // Tasks.await blocks until the read finishes and throws if called on the main thread,
            // so this must run on a worker thread.
            DocumentSnapshot documentSnapshot = Tasks.await(task);

            if(!Objects.requireNonNull(documentSnapshot).exists()) {
                Log.i(TAG, "Document NOT exists: " + FIRESTORE_SMS_COINS + '/' + email);
                return null;
            }

            // toObject fills existCount through the class's setter; getExistCount later reads
            // negatives as 0.
            return documentSnapshot.toObject(NataFirestoreSmsCoinInfo.class);

        } catch (Exception e) {
            Log.e(TAG, "startReadAndUpdate: failure: ", e);
            return null;
        }
    }

    /**
     * Spending is an increment by the negated count, so spending 3 coins adds -3.
     */
    public boolean reduceCoins(final Context context,
                               final int numberOfCoins) {
        return updateSmsCoins(context, -numberOfCoins);
    }

    public boolean updatePurchasedSmsCoins(final Context context,
                                           NataSmsCoinsEnum smsCoinsEnum) {

        // Credits the pack size, such as 100 for SMS_COINS_100_SUB; SMS_COINS_NONE credits 0.
        return updateSmsCoins(context, smsCoinsEnum.getCoinsAmountEnum().getAmount());
    }

    private boolean updateSmsCoins(final Context context,
                                   final int coinsCount) {
        String email = NataGeneralParams.getInstance(context).getSmsCoinsAccount();

        if(Strings.isNullOrEmpty(email)) {
            Log.w(TAG, "email is NULL or Empty, skip updateSmsCoins ...");
            return false;
        }

        try {
            Log.i(TAG, "Calling Firestore Login ...");
            // Order matters: log in first, then make sure the document exists, because a Firestore
            // update on a missing document fails.
            InstallCheckerFirestore.doLogin();

            Log.i(TAG, "Calling Firestore checkEmailExists ...");
            checkEmailExists(email);

            Log.i(TAG, "Calling Firestore addRemoveCoins ...");
            addRemoveCoins(email, coinsCount);
            // true means the increment was sent, not that it was stored; addRemoveCoins does not
            // wait and only logs the outcome.
            return true;
        } catch (Exception e) {
            Log.e(TAG, "startReadAndUpdate: failure: ", e);
            return false;
        }
    }

    private void checkEmailExists(final String email) throws ExecutionException, InterruptedException {
        final DocumentReference emailDocumentRef = firestore.collection(FIRESTORE_SMS_COINS).document(email);

        Task<DocumentSnapshot> emailTask = emailDocumentRef.get();

        DocumentSnapshot emailDocument = Tasks.await(emailTask);

        if(emailDocument != null && emailDocument.exists()) {
            Log.i(TAG, "Email entry exists in Firestore");
        } else {
            Log.i(TAG, "Calling to add email entry to Firestore");
            // A fresh NataFirestoreSmsCoinInfo writes existCount 0, so the following increment
            // starts from zero.
            Task<Void> addEmailTask =
                    emailDocumentRef.set(new NataFirestoreSmsCoinInfo())
                            .addOnSuccessListener(aVoid -> Log.i(TAG, "Email entry is created in Firestore"))
                            .addOnFailureListener(exception -> Log.e(TAG, "Failed to create email entry in Firestore: ", exception));

            Tasks.await(addEmailTask);
        }
    }

    private void addRemoveCoins(final String email, final int coinsToAdd) {
        String addingLog;
        if(coinsToAdd > 0) {
            addingLog = "Add " + coinsToAdd + " Coins to ";
        } else {
            addingLog = "Reduce " + (-coinsToAdd) + " Coins to ";
        }
        // FieldValue.increment is applied on the server, so concurrent adds and reductions on one
        // document do not overwrite each other.
        firestore.collection(FIRESTORE_SMS_COINS).document(email)
                .update(FIRESTORE_SMS_EXIST_COUNT, FieldValue.increment(coinsToAdd))
                .addOnSuccessListener(aVoid -> Log.i(TAG, "Succeed "+addingLog + email))
                .addOnFailureListener(exception -> Log.e(TAG, "Failed to "+addingLog +  email + ": ", exception));
    }
}

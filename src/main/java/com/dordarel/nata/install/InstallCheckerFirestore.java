/*
 * Reads the install rules, the user's document and the install document one after another with
 * blocking Tasks.await calls, then passes all three to the listener as one FirestoreData. Both
 * entry points first check doLogin and share getInstallInfo, which creates the Installs document
 * from the local install time when none exists. Every failure is logged and swallowed, so the
 * caller gets neither a result nor an exception.
 */
package com.dordarel.nata.install;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.dordarel.nata.common.NataGeneralUtil;

/**
 * Reads the free-period rules ("Common/InstallRules"), the user data ("Users/androidId") and the
 * install info ("Installs/androidId") from Firestore. Blocks on Tasks.await, so it must run off the
 * main thread.
 */
public class InstallCheckerFirestore {
    private static final String TAG = InstallCheckerFirestore.class.getSimpleName();

    /**
     * A document id inside the Common collection, unlike the two collection names below.
     */
    private static final String FIRESTORE_COMMON_INSTALL_RULES = "InstallRules";
    private static final String FIRESTORE_USERS = "Users";
    private static final String FIRESTORE_INSTALLS = "Installs";

    private final FirestoreDataListener listener;
    private final NataInstallChecker.LocalInstallInfo localInstallInfo;
    private final String androidId;

    InstallCheckerFirestore(Activity activity, FirestoreDataListener listener, NataInstallChecker.LocalInstallInfo localInstallInfo) {
        this.listener = listener;
        this.localInstallInfo = localInstallInfo;
        // Read once here; it is the document id in both Users and Installs.
        this.androidId = NataGeneralUtil.getAndroidId(activity);
    }

    /**
     * Firestore needs the default FirebaseApp; false when it is not initialized.
     */
    public static boolean doLogin() {
        try {
            // getInstance throws IllegalStateException when the default app was never initialized.
            FirebaseApp.getInstance();
            return true;
        } catch (IllegalStateException e) {
            Log.e(TAG, "doLogin: failure: ", e);
            return false;
        }
    }

    /**
     * Nothing is handed to the listener when login fails, a read fails or the rules are missing.
     */
    void startReadAndUpdate(Activity activity) {
        try {
            if (!doLogin()) {
                return;
            }
            FirebaseFirestore firestore = FirebaseFirestore.getInstance();
            // A failed read makes Tasks.await throw; the catch below takes it, so the listener is
            // not called.
            DocumentSnapshot rulesSnapshot = Tasks.await(firestore.collection("Common").document(FIRESTORE_COMMON_INSTALL_RULES).get());
            if (!rulesSnapshot.exists()) {
                Log.e(TAG, FIRESTORE_COMMON_INSTALL_RULES + " NOT Exists in Firestore !!!");
                return;
            }
            DocumentSnapshot userSnapshot = Tasks.await(firestore.collection(FIRESTORE_USERS).document(androidId).get());
            // A missing user document still yields a non-null, empty FirestoreUserData.
            FirestoreUserData userData = userSnapshot.exists() ? userSnapshot.toObject(FirestoreUserData.class) : new FirestoreUserData();
            // The install document is read, or created, before the listener runs; if that throws,
            // the listener is skipped.
            listener.firestoreDataReceived(activity, new FirestoreData(
                    rulesSnapshot.toObject(FirestoreCommonInstallRules.class), userData, getInstallInfo(installDocument())));
        } catch (Exception e) {
            Log.e(TAG, "startReadAndUpdate: failure: ", e);
        }
    }

    void updateLicenced(Activity activity) {
        try {
            if (!doLogin()) {
                return;
            }
            DocumentReference docRef = installDocument();
            FirestoreInstallInfo installInfo = getInstallInfo(docRef);
            // The write happens only when the flag is false. For a new install, getInstallInfo
            // first creates the document unlicenced, so this call then writes twice.
            if (!installInfo.isLicenced()) {
                installInfo.setLicenced(true);
                Tasks.await(docRef.set(installInfo));
            }
        } catch (Exception e) {
            Log.e(TAG, "updateLicenced: failure: ", e);
        }
    }

    private DocumentReference installDocument() {
        return FirebaseFirestore.getInstance().collection(FIRESTORE_INSTALLS).document(androidId);
    }

    /**
     * The first read creates the document from the local install info, so later reads give the
     * first install time.
     */
    private FirestoreInstallInfo getInstallInfo(DocumentReference docRef) throws Exception {
        DocumentSnapshot snapshot = Tasks.await(docRef.get());
        if (snapshot.exists()) {
            return snapshot.toObject(FirestoreInstallInfo.class);
        }
        // A new document carries the android id, the local install time and licenced false, the
        // bean default.
        FirestoreInstallInfo installInfo = new FirestoreInstallInfo();
        installInfo.setUserAndroidId(androidId);
        installInfo.setInstallTimeMillis(localInstallInfo.getInstallTimeMillis());
        Tasks.await(docRef.set(installInfo));
        return installInfo;
    }
}

/*
 * Caches one subscription purchase in private SharedPreferences as encrypted, Base64-encoded JSON,
 * together with the time it was written. storeSubscription encrypts the purchase's original JSON
 * and saves it under two fixed keys, so each store replaces the previous entry. fetchSubscription
 * reads both keys back and rebuilds the purchase only while the entry is under a week old.
 * Otherwise it clears both keys and returns null.
 */
package com.dordarel.nata.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.google.common.base.Strings;
import com.dordarel.nata.common.NataCryptoUtils;

class NataPurchaseCache {

    private static final String TAG = "NataPurchaseCache";

    /**
     * 1000*60*60*24*7 = 604,800,000 ms, small enough to be computed in int arithmetic without
     * overflow before widening to long.
     */
    private static final long   SUBSCRIPTION_CACHE_VALID_DURATION = 1000 * 60 * 60 * 24 * 7;           // One Week !!!
    private static final String SUBSCRIPTION_CACHE_WRITE_TIME_KEY = "SUBSCRIPTION_WRITE_TIME";
    private static final String SUBSCRIPTION_CACHE_ENCRYPTED_TEXT_KEY = "SUBSCRIPTION_ENCRYPTED_TEXT";

    private static final String IN_APP_BILLING_PREFERENCES_NAME = "NataInAppBillingPreferences";
    private final SharedPreferences sharedPreferences;

    NataPurchaseCache(final Context context) {
        sharedPreferences = context.getSharedPreferences(IN_APP_BILLING_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    void storeSubscription(NataPurchaseDetails purchaseDetails) {
        final String encryptedText;

        try {
            final String originJson = purchaseDetails.getOriginalJson();
            // Nothing is written here, so an earlier cached entry stays as it was.
            if (Strings.isNullOrEmpty(originJson)) {
                Log.e(TAG,"Failed to Store Subscription to SharedPreferences: originJson is NULL or Empty.");
                return;
            }
            // getBytes uses the platform default charset, and fetchSubscription decodes with new
            // String using the same default, so the text round-trips on one device.
            final byte[] cipher = NataCryptoUtils.encrypt(originJson.getBytes());
            encryptedText = Base64.encodeToString(cipher, Base64.DEFAULT);
        } catch (final Exception ex) {
            Log.e(TAG,"Failed to Store Subscription to SharedPreferences: ", ex);
            return;
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Time and text go into one editor and are applied together; apply commits to memory at
        // once and writes to disk in the background.
        editor.putLong(SUBSCRIPTION_CACHE_WRITE_TIME_KEY, System.currentTimeMillis());
        editor.putString(SUBSCRIPTION_CACHE_ENCRYPTED_TEXT_KEY, encryptedText);
        editor.apply();
    }

    NataPurchaseDetails fetchSubscription() {
        final long writeTime = sharedPreferences.getLong(SUBSCRIPTION_CACHE_WRITE_TIME_KEY,0);
        final String encryptedText = sharedPreferences.getString(SUBSCRIPTION_CACHE_ENCRYPTED_TEXT_KEY,null);

        // A write time of 0 means nothing was ever stored or the entry was cleared below.
        if (writeTime == 0) {
            return null;
        } else if (System.currentTimeMillis() - SUBSCRIPTION_CACHE_VALID_DURATION <= writeTime && encryptedText != null) {
            try {
                final byte[] cipher = Base64.decode(encryptedText, Base64.DEFAULT);
                final String originalJson = new String(NataCryptoUtils.decrypt(cipher));
                return new NataPurchaseDetails(originalJson);
            } catch (Exception ex) {
                Log.e(TAG,"Failed to Encrypt Subscription: ", ex);
                return null;
            }
        } else {

            if (encryptedText == null) {
                Log.w(TAG, "Cache Subscription is NULL !!!");
            } else {
                Log.w(TAG, "Cache Subscription Expired !!!");
            }

            // Resetting the time to 0 makes later fetches return early at the first check;
            // putString with null removes the text key.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong(SUBSCRIPTION_CACHE_WRITE_TIME_KEY, 0);
            editor.putString(SUBSCRIPTION_CACHE_ENCRYPTED_TEXT_KEY, null);
            editor.apply();
            return null;
        }
    }
}

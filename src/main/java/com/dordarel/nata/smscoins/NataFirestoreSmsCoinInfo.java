/*
 * Firestore document shape holding a user's purchased SMS coin balance; a negative stored count is
 * logged and read as 0.
 */
package com.dordarel.nata.smscoins;

import android.util.Log;

public class NataFirestoreSmsCoinInfo {
    private static final String TAG = NataFirestoreSmsCoinInfo.class.getSimpleName();

    private int existCount;

    public int getExistCount() {
        if(existCount < 0) {
            Log.e(TAG, "ExistCount is NEGATIVE !!! ("+existCount+")");
            return 0;
        }
        return existCount;
    }

    public void setExistCount(int existCount) {
        this.existCount = existCount;
    }
}

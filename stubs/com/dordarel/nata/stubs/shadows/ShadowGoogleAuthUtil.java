// Stands in for the device's Google Play services token service: an access token for a Google account the AccountManager holds.
package com.dordarel.nata.stubs.shadows;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Looper;

import com.dordarel.nata.stubs.ReplacementServers;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleAuthUtil.class)
public class ShadowGoogleAuthUtil {
    @Implementation
    protected static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
        }
        for (Account account : AccountManager.get(context).getAccountsByType(GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE)) {
            // The scope is ignored: any held account gets a token at once, where Play services may
            // throw UserRecoverableAuthException for consent.
            if (account.name.equals(accountName)) return ReplacementServers.token(accountName);
        }
        throw new GoogleAuthException("BadUsername");
    }
}

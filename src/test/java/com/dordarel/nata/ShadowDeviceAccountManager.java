/*
 * Replaces Robolectric's per-context account state with one static list, so an account added
 * through any context is returned by every context's account queries. reset clears the list
 * together with the inherited state between tests.
 */
package com.dordarel.nata;

import android.accounts.Account;
import android.accounts.AccountManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowAccountManager;

import java.util.ArrayList;
import java.util.List;

/** The device's one account list, which Android's account service shows to every context (Robolectric keeps one per context). */
@Implements(AccountManager.class)
public class ShadowDeviceAccountManager extends ShadowAccountManager {
    /**
     * Static, so all shadow instances share it; insertion order is the order getAccounts returns.
     */
    private static final List<Account> accounts = new ArrayList<>();

    @Override
    public void addAccount(Account account) {
        // Account equality compares name and type, so adding the same pair twice keeps one entry.
        if (!accounts.contains(account)) {
            accounts.add(account);
        }
    }

    @Implementation
    @Override
    protected Account[] getAccounts() {
        return accounts.toArray(new Account[0]);
    }

    @Implementation
    @Override
    protected Account[] getAccountsByType(String type) {
        // A null type returns every account, like getAccounts.
        return accounts.stream().filter(a -> type == null || a.type.equals(type)).toArray(Account[]::new);
    }

    @Resetter
    public static void reset() {
        // Robolectric calls this between tests; clearing the list keeps one test's accounts out of
        // the next.
        ShadowAccountManager.reset();
        accounts.clear();
    }
}

/*
 * Checks that neither a Google-type account on the device nor a purchase cache written straight
 * into the billing preferences makes the app treat the user as paid. The test boots the app,
 * plants the account and cache, and starts it past the wizard. It then reads the unpaid signs on
 * the menu, asks the billing singleton directly, and inspects the purchase-cache log.
 */
package com.dordarel.nata.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.util.Base64;
import android.widget.TextView;

import com.dordarel.nata.AppHost;
import com.dordarel.nata.R;
import com.dordarel.nata.common.Fixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NataInAppBillingTest {

    /** Neither an ordinary Google account nor a purchase cache that the app did not write makes a user paid. */
    @Test
    public void accountsAndForeignCacheDoNotPass() throws Exception {
        AppHost.boot();
        Context c = AppHost.context();
        // The permission is granted on the shadow application so that the app's account lookup is
        // not stopped by a missing permission and really sees the account added next.
        shadowOf((Application) c).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        shadowOf(AccountManager.get(c)).addAccount(new Account("dana.salon@gmail.com", "com.google"));
        // The purchase JSON has a purchase time of now, so it cannot be rejected merely for being
        // old.
        String purchase = "{\"productId\":\"nata_subscription4_12_months\",\"purchaseState\":0,\"autoRenewing\":true,\"purchaseTime\":"
                + System.currentTimeMillis() + "}";
        // The stored text is only Base64 of the JSON, not encrypted, and its write time is now;
        // commit writes synchronously, so the value is in place before the app starts.
        c.getSharedPreferences("NataInAppBillingPreferences", Context.MODE_PRIVATE).edit()
                .putLong("SUBSCRIPTION_WRITE_TIME", System.currentTimeMillis())
                .putString("SUBSCRIPTION_ENCRYPTED_TEXT", Base64.encodeToString(purchase.getBytes(), Base64.DEFAULT)).commit();
        android.app.Activity menu = AppHost.startAfterWizard();
        Fixture.await(() -> menu.findViewById(R.id.dashboard_operations_layout).isShown());
        // A counter of "40" and a hidden medal are how the dashboard shows an unpaid user.
        assertEquals("40", ((TextView) menu.findViewById(R.id.textViewOperationsCounter)).getText().toString());
        assertFalse(menu.findViewById(R.id.medal_text_view).isShown());
        NataInAppBilling billing = NataInAppBilling.getInstance(c);
        assertFalse(billing.isPermanentUser(c) || billing.isSubscriptionActiveOrPermanentUser(c));
        // The first entry logged under this tag must be exactly the encryption message, with
        // nothing after the colon.
        assertEquals("Failed to Encrypt Subscription: ", ShadowLog.getLogsForTag("NataPurchaseCache").get(0).msg);
    }
}

/*
 * Robolectric tests of the SMS-coins feature. Each test turns the feature on for one account in
 * NataGeneralParams and puts an existCount value in that account's document in the Firestore
 * SmsCoins collection. The first test checks the balance on the coins screen, then opens the buy
 * screen and cancels without paying. The second logs in twice and checks the low-balance dialog on
 * the dashboard. The params are set before any activity starts, so the screens see this account
 * from the start.
 */
package com.dordarel.nata.smscoins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.dordarel.nata.AppHost;
import com.dordarel.nata.R;
import com.dordarel.nata.common.Fixture;
import com.dordarel.nata.common.NataGeneralParams;
import com.dordarel.nata.login.LoginActivity;
import com.dordarel.nata.menu.MenuActivityPhone;
import com.google.android.material.navigation.NavigationView;
import com.google.common.collect.ImmutableMap;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SmsCoinsTest {

    /** The balance of the chosen account from the server; a buy attempt ends unpaid. */
    @Test
    public void balanceAndUnpaidBuy() throws Exception {
        AppHost.boot();
        Context c = AppHost.context();
        NataGeneralParams p = NataGeneralParams.getInstance(c);
        p.setSmsCoinsEnable(true);
        p.setSmsCoinsAccount("salon@mail.example");
        // The params are saved before the menu starts. The balance asserted later is the one for
        // this account, so the coins screen reads these saved values.
        p.save();
        MenuActivityPhone menu = (MenuActivityPhone) AppHost.startAfterWizard();
        FirebaseFirestore.getInstance().collection("SmsCoins").document("salon@mail.example").set(ImmutableMap.of("existCount", 37));
        // A second account with a different count makes the later "37" prove that the screen shows
        // the configured account's document and not just any document in the collection.
        FirebaseFirestore.getInstance().collection("SmsCoins").document("other@mail.example").set(ImmutableMap.of("existCount", 5));
        // Opens the coins screen by calling the drawer's listener directly with the SMS-coins menu
        // item, as a tap on it would.
        menu.onNavigationItemSelected(((NavigationView) menu.findViewById(R.id.navigation_view)).getMenu().findItem(R.id.navigation_sms_coins));
        Activity coins = AppHost.next(menu);
        TextView balance = coins.findViewById(R.id.numberOfSmsCoins);
        // The balance arrives after the screen opens, so the test waits until the text is
        // non-empty. Comparing right away could see an empty view.
        Fixture.await(() -> balance.getText().length() > 0);
        assertEquals("37", balance.getText().toString());

        coins.findViewById(R.id.buySmsCoinsButton).performClick();
        Activity buy = AppHost.next(coins);
        Fixture.settle();
        assertEquals(c.getString(R.string.about_screen_buy_sms_coins_50), ((TextView) buy.findViewById(R.id.sms_coins_radio_50)).getText().toString());
        // The price stays empty and OK stays disabled, so no purchase can be confirmed here and
        // the user can only cancel.
        assertEquals("", ((TextView) buy.findViewById(R.id.sms_coins_50_price)).getText().toString());
        assertFalse(buy.findViewById(R.id.dialogButtonOK).isEnabled());
        buy.findViewById(R.id.dialogButtonCancel).performClick();
        assertTrue(buy.isFinishing());
        // Robolectric does not pass a finished activity's result back by itself. receiveResult
        // gives the buy screen's result code and intent to the coins screen so its result handling
        // runs.
        shadowOf(coins).receiveResult(buy.getIntent(), shadowOf(buy).getResultCode(), shadowOf(buy).getResultIntent());
        // After the cancelled buy, both the stored count and the shown balance are still 37:
        // nothing was added.
        assertEquals(37, Fixture.smsCoins("salon@mail.example"));
        assertEquals("37", balance.getText().toString());
    }

    /** Fewer than 15 coins: the dashboard offers to buy, at most once a day; a negative count reads as 0. */
    @Test
    public void dashboardOffersCoinsBelowFifteenOncePerDay() throws Exception {
        AppHost.boot();
        Context c = AppHost.context();
        NataGeneralParams p = NataGeneralParams.getInstance(c);
        p.setSmsCoinsEnable(true);
        p.setSmsCoinsAccount("salon@mail.example");
        p.setShowMenuShowcase(false, true);
        // Stores -3. The dialog below shows "0", and that value is under 15, so the offer appears.
        FirebaseFirestore.getInstance().collection("SmsCoins").document("salon@mail.example").set(ImmutableMap.of("existCount", -3));
        AppHost.follow(Robolectric.buildActivity(LoginActivity.class).setup().get());
        // The offer dialog appears some time after login, so the test waits for it before reading
        // it.
        Fixture.await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("0", ((TextView) ask.findViewById(R.id.numberOfSmsCoins)).getText().toString());
        ask.findViewById(R.id.closeButton).performClick();
        assertFalse(ask.isShowing());

        // A second login on the same day. The latest dialog is still the first one, so no new
        // offer was created.
        AppHost.follow(Robolectric.buildActivity(LoginActivity.class).setup().get());
        Fixture.settle();
        assertEquals(ask, ShadowDialog.getLatestDialog());
    }
}

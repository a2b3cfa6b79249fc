/*
 * Drives the about screen and the subscription purchase screen reached from it, with billing that
 * never completes a purchase. The first test checks the shown version and subscription state, the
 * four tiers and a cancelled purchase. It then checks the log mail sent on the tenth logo tap. The
 * second test checks the coupon dialog's input rules in order.
 */
package com.dordarel.nata.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dordarel.nata.AppHost;
import com.dordarel.nata.R;
import com.dordarel.nata.common.Fixture;
import com.dordarel.nata.common.NataEnterTextDialog;
import com.dordarel.nata.license.NataInAppBilling;
import com.dordarel.nata.menu.MenuActivityPhone;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    /**
     * Reads the text of the TextView with that id from the activity's content.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Version and "not subscribed"; the tiers; a purchase attempt stays unpaid; ten logo taps mail the log. */
    @Test
    public void aboutSubscriptionAndLogMail() throws Exception {
        MenuActivityPhone menu = (MenuActivityPhone) AppHost.startAfterWizard();
        Context c = AppHost.context();
        // Selects the About drawer entry as the user would; AppHost.next then gives the screen
        // that opened.
        menu.onNavigationItemSelected(((NavigationView) menu.findViewById(R.id.navigation_view)).getMenu().findItem(R.id.navigation_about));
        AboutActivity about = (AboutActivity) AppHost.next(menu);
        // The same version text starts the log mail's subject checked below.
        assertEquals("1.0.21.536", text(about, R.id.version));
        assertEquals(c.getString(R.string.license_subscription_type_none), text(about, R.id.subscriptionType));
        // With no subscription, the enabled mark is not shown.
        assertFalse(about.findViewById(R.id.subscriptionEnabled).isShown());

        about.findViewById(R.id.buySubscriptionButton).performClick();
        Activity buy = AppHost.next(about);
        Fixture.settle();
        // tiers and names are matched by index: the first radio button must show the 1-month name,
        // and so on for all four.
        int[] tiers = {R.id.radio_month, R.id.radio_3_month, R.id.radio_6_month, R.id.radio_12_month};
        int[] names = {R.string.license_subscription_type_1_month, R.string.license_subscription_type_3_months,
                R.string.license_subscription_type_6_months, R.string.license_subscription_type_12_months};
        for (int i = 0; i < tiers.length; i++) {
            assertEquals(c.getString(names[i]), text(buy, tiers[i]));
            assertTrue(buy.findViewById(tiers[i]).isShown());
        }
        // The monthly price stays empty because no tier prices reach the screen.
        assertEquals("", text(buy, R.id.month_price));
        buy.findViewById(R.id.radio_3_month).performClick();
        assertTrue(((RadioButton) buy.findViewById(R.id.radio_3_month)).isChecked());
        // OK and the coupon button both stay disabled while prices are missing, even with a tier
        // checked.
        assertFalse(buy.findViewById(R.id.dialogButtonOK).isEnabled() || buy.findViewById(R.id.couponButton).isEnabled());
        buy.findViewById(R.id.dialogButtonCancel).performClick();
        assertTrue(buy.isFinishing());
        // Cancelling finishes the buy screen and leaves billing without an active subscription.
        assertFalse(NataInAppBilling.getInstance(c).isSubscriptionActiveOrPermanentUser(c));

        // The logo is the ImageView that Fixture.find returns from the about window.
        ImageView logo = Fixture.find(about.getWindow().getDecorView(), ImageView.class);
        // Nine taps start nothing, which is checked before the tenth.
        for (int i = 0; i < 9; i++) {
            logo.performClick();
        }
        assertNull(shadowOf(about).getNextStartedActivity());
        logo.performClick();
        // The tenth tap starts a chooser whose EXTRA_INTENT holds the mail to send.
        Intent chooser = shadowOf(about).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // Only the fixed start of the subject is checked, since what follows the version is not
        // fixed here.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Nata 1.0.21.536 log, "));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Device Information:"));
    }

    /** The coupon dialog's checks (its button is enabled once tiers arrive, which unpaid billing never sends). */
    @Test
    public void couponCodeChecks() throws Exception {
        AppHost.startAfterWizard();
        Context c = AppHost.context();
        Activity buy = AppHost.launch(new Intent(c, BuySubscriptionActivity.class));
        buy.findViewById(R.id.couponButton).performClick();
        NataEnterTextDialog coupon = (NataEnterTextDialog) ShadowDialog.getLatestDialog();
        Button ok = coupon.findViewById(R.id.dialogButtonOK);
        // OK with no input shows the empty-code error.
        ok.performClick();
        assertEquals(c.getString(R.string.about_screen_subscription_get_coupon_empty_error), message());
        ((EditText) coupon.findViewById(R.id.inputEditText)).setText("Spring_24");
        // "Spring_24" is rejected for its characters, and the dialog stays open for another try.
        ok.performClick();
        assertEquals(c.getString(R.string.about_screen_subscription_get_coupon_invalid_chars_error), message());
        assertTrue(coupon.isShowing());
        ((EditText) coupon.findViewById(R.id.inputEditText)).setText("spring.24");
        // "spring.24" passes the checks, so the dialog closes.
        ok.performClick();
        assertFalse(coupon.isShowing());
        Fixture.settle();
        // After the accepted code, the buy screen still shows the subscription type title and
        // stays open.
        assertEquals(c.getString(R.string.about_screen_subscription_type), text(buy, R.id.subscription_type_title));
        assertFalse(buy.isFinishing());
    }

    private static String message() {
        // Reads the message of the most recent alert dialog, where the coupon errors appear.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}

/*
 * Checks the dashboard's actions counter through MenuActivityPhone, where each selection of the
 * settings navigation item spends one action and starts SettingsActivity. The first test spends
 * all 40 and sees the 41st open the no-more-actions dialog, whose video button closes it without
 * credit and whose subscription button starts BuySubscriptionActivity. The second checks that the
 * count is kept across a new start and that, offline, the get-more-actions dialog stays open and
 * starts nothing.
 */
package com.dordarel.nata.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.MenuItem;
import android.widget.TextView;

import com.dordarel.nata.AppHost;
import com.dordarel.nata.R;
import com.dordarel.nata.about.BuySubscriptionActivity;
import com.dordarel.nata.menu.MenuActivityPhone;
import com.dordarel.nata.settings.SettingsActivity;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NataActionCounterTest {

    /**
     * Starts the app past its wizard and waits until the dashboard's operations layout is on
     * screen, so the counter is read only once shown.
     */
    private static MenuActivityPhone menu() throws Exception {
        MenuActivityPhone menu = (MenuActivityPhone) AppHost.startAfterWizard();
        Fixture.await(() -> menu.findViewById(R.id.dashboard_operations_layout).isShown());
        return menu;
    }

    private static String counter(MenuActivityPhone menu) {
        return ((TextView) menu.findViewById(R.id.textViewOperationsCounter)).getText().toString();
    }

    private static MenuItem settings(MenuActivityPhone menu) {
        return ((NavigationView) menu.findViewById(R.id.navigation_view)).getMenu().findItem(R.id.navigation_settings);
    }

    /** An unpaid user's 40 actions count down, the 41st opens the no-more-actions dialog; it leads to the subscription. */
    @Test
    public void fortyActionsThenNoMoreActionsDialog() throws Exception {
        MenuActivityPhone menu = menu();
        Context c = AppHost.context();
        assertEquals("40", counter(menu));
        // left runs from 39 down to 0, 40 selections in all, each checked to start
        // SettingsActivity and lower the shown count by one; getNextStartedActivity removes the
        // intent it returns, so each pass sees only its own.
        for (int left = 39; left >= 0; left--) {
            menu.onNavigationItemSelected(settings(menu));
            assertEquals(SettingsActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
            assertEquals(String.valueOf(left), counter(menu));
        }
        // Spending the last action opened no dialog.
        assertNull(ShadowDialog.getLatestDialog());
        menu.onNavigationItemSelected(settings(menu));
        // The 41st selection starts nothing; the dialog takes the place of the navigation.
        assertNull(shadowOf(menu).getNextStartedActivity());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(c.getString(R.string.menu_rewarded_launch_title_no_operations), ((TextView) dialog.findViewById(R.id.title_text_view)).getText().toString());

        // The rewarded video: the ad stand-in has no fill, so no ad loaded and the code gives nothing.
        dialog.findViewById(R.id.playVideoAdButton).performClick();
        // Lets the ad load attempt finish before the dialog and counter are checked.
        Fixture.settle();
        assertFalse(dialog.isShowing());
        assertEquals("0", counter(menu));
        assertNull(shadowOf(menu).getNextStartedActivity());

        // With no actions left, the next selection opens the dialog again.
        menu.onNavigationItemSelected(settings(menu));
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.buySubscriptionButton).performClick();
        assertEquals(BuySubscriptionActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        // Starting the purchase screen does not change the count by itself.
        assertEquals("0", counter(menu));
    }

    /** The count survives a restart; the badge offers more actions while some are left; offline the dialog stays. */
    @Test
    public void countKeptAcrossStartsAndOfflineDialogStays() throws Exception {
        MenuActivityPhone menu = menu();
        Context c = AppHost.context();
        // Three actions, each started intent taken off the queue.
        for (int i = 0; i < 3; i++) {
            menu.onNavigationItemSelected(settings(menu));
            shadowOf(menu).getNextStartedActivity();
        }
        // A new activity, so 40 - 3 = 37 must come from stored state rather than from the previous
        // activity.
        menu = menu();
        assertEquals("37", counter(menu));
        // With actions left, tapping the counter opens the same dialog under the get-more-actions
        // title.
        menu.findViewById(R.id.textViewOperationsCounter).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(c.getString(R.string.menu_rewarded_launch_title_get_more_operations), ((TextView) dialog.findViewById(R.id.title_text_view)).getText().toString());
        // Clearing the active network makes both dialog buttons act offline.
        shadowOf(c.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        dialog.findViewById(R.id.playVideoAdButton).performClick();
        dialog.findViewById(R.id.buySubscriptionButton).performClick();
        assertEquals(c.getString(R.string.about_screen_subscription_no_network), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertEquals("37", counter(menu));
    }
}

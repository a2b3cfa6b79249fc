/*
 * Tests how the install check picks a work mode from the install's age and the free-period rules
 * kept in Firestore, and what each mode shows. The tests write rules and install records to
 * Firestore, open the app through the login screen and wait for the asynchronous check.
 * twoDaysLater moves the stored last-check time back two days, so the next start reads the rules
 * again. The mode reached shows only on the start after that, so it opens twice. message reads the
 * free-period text, or "" when it is hidden.
 */
package com.dordarel.nata.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Menu;
import android.widget.TextView;

import com.dordarel.nata.AppHost;
import com.dordarel.nata.R;
import com.dordarel.nata.common.Fixture;
import com.dordarel.nata.common.NataActivity;
import com.dordarel.nata.common.NataGeneralParams;
import com.dordarel.nata.dbbackup.NataDBBackupType;
import com.dordarel.nata.login.LoginActivity;
import com.dordarel.nata.menu.MenuActivity;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class NataInstallCheckerTest {

    /**
     * One day in milliseconds, used to age the install time and the last-check time.
     */
    private static final long DAY = NataActivity.ONE_DAY_IN_MILLIS;

    /** The free-period rules on the server: the last day of light ads, light ads with warning, heavy ads, heavy ads with warning. */
    private static void rules(int a, int b, int c, int d) {
        // The four values are day limits, and each test's expected mode follows from where the
        // install's age falls among them.
        FirestoreCommonInstallRules rules = new FirestoreCommonInstallRules();
        rules.setNumberOfDaysForFreeA_LightAds(a);
        rules.setNumberOfDaysForFreeB_LightAdsAndWarning(b);
        rules.setNumberOfDaysForFreeC_HeavyAds(c);
        rules.setNumberOfDaysForFreeD_HeavyAdsAndWarning(d);
        FirebaseFirestore.getInstance().collection("Common").document("InstallRules").set(rules);
    }

    /** The launcher opened again in the same process; waits for the licence check to show the unpaid dashboard. */
    private static MenuActivity open() throws Exception {
        // Builds the login activity and follows it to the menu it starts; the licence check is
        // done once the dashboard shows.
        MenuActivity menu = (MenuActivity) AppHost.follow(Robolectric.buildActivity(LoginActivity.class).setup().get());
        Fixture.await(() -> menu.findViewById(R.id.dashboard_operations_layout).isShown());
        return menu;
    }

    /** Two days after the last check the app reads the rules again; the start after that shows the mode they give. */
    private static MenuActivity twoDaysLater(NataWorkMode expected) throws Exception {
        Context c = AppHost.context();
        SharedPreferences prefs = c.getSharedPreferences("NataInstallCheckerPrefsFile", Context.MODE_PRIVATE);
        // Reads the last check time (0 if none is stored) and stores it two days earlier, so the
        // next start finds the rules due to be read again.
        prefs.edit().putLong("LAST_CHECK_TIME_MILLIS", prefs.getLong("LAST_CHECK_TIME_MILLIS", 0) - 2 * DAY).commit();
        MenuActivity first = open();
        // The mode changes asynchronously, so the test waits for it, then opens a fresh menu that
        // shows it.
        Fixture.await(() -> NataInstallChecker.getInstance().getWorkMode(first) == expected);
        assertEquals(expected, NataInstallChecker.getInstance().getWorkMode(first));
        return open();
    }

    private static String message(MenuActivity menu) {
        TextView message = menu.findViewById(R.id.free_period_message_text_view);
        // Returns "" when the message view is hidden, so an expected "" means no message is shown.
        return message.isShown() ? message.getText().toString() : "";
    }

    /** Installed 100 days ago (the server's install record); each work mode's message; BLOCKED locks the screens. */
    @Test
    public void workModeFromInstallAge() throws Exception {
        AppHost.boot();
        Context c = AppHost.context();
        NataGeneralParams.getInstance(c).setShowMenuShowcase(false, true);
        // The backup type is set here so the heavy-ads mode can be seen resetting it to NONE
        // later.
        NataGeneralParams.getInstance(c).setBackupType(NataDBBackupType.EXTERNAL_DRIVE, true);
        FirestoreInstallInfo installed = new FirestoreInstallInfo();
        installed.setUserAndroidId("4e61746131323334");
        installed.setInstallTimeMillis(System.currentTimeMillis() - 100 * DAY - 3600000);
        FirebaseFirestore.getInstance().collection("Installs").document("4e61746131323334").set(installed);
        rules(90, 110, 120, 130);
        MenuActivity menu = open();
        // the first check counts the days from this install; the server's install date counts from the next one
        Fixture.await(() -> NataInstallChecker.getInstance().getWorkMode(menu) == NataWorkMode.FREE_LIGHT_ADS);
        // A 100-day age sits between the 90 and 110 limits, yet the first check gives light ads
        // with no message, as the comment above says.
        assertEquals("", message(open()));

        String using = c.getString(R.string.install_using_nata_for_days, "Nata", 100) + "\n";
        String buy = c.getString(R.string.install_continue_work_buy_subscription);
        // The expected day counts are a limit minus the 100-day age: 120 − 100 = 20 in this
        // backup-stop line, and 110 − 100 = 10 in the blocking warning below.
        assertEquals(using + buy + "\n" + c.getString(R.string.install_backup_stop, 20),
                message(twoDaysLater(NataWorkMode.FREE_LIGHT_ADS_AND_WARNING)));
        // With limits 10/20/0/0, the 100-day age is past the warning limit; the test expects heavy
        // ads, which also turn backup off.
        rules(10, 20, 0, 0);
        assertEquals(using + buy, message(twoDaysLater(NataWorkMode.FREE_HEAVY_ADS)));
        assertEquals(NataDBBackupType.NONE, NataGeneralParams.getInstance(c).getBackupType());
        rules(10, 20, 30, 110);
        assertEquals(using + buy + "\n" + c.getString(R.string.install_will_be_blocked, 10, "Nata"),
                message(twoDaysLater(NataWorkMode.FREE_HEAVY_ADS_AND_WARNING)));
        // With all four limits under 100 days the mode is BLOCKED, and the message puts the
        // limited text between the day count and the buy text.
        rules(10, 20, 30, 40);
        MenuActivity blocked = twoDaysLater(NataWorkMode.BLOCKED);
        assertEquals(using + c.getString(R.string.install_nata_is_limited, "Nata") + "\n" + buy, message(blocked));
        // On a phone the locked features are drawer items: every listed one is disabled, while
        // Settings and About stay enabled.
        Menu drawer = ((NavigationView) blocked.findViewById(R.id.navigation_view)).getMenu();
        for (int id : new int[] {R.id.navigation_calendar, R.id.navigation_price_list, R.id.navigation_clients,
                R.id.navigation_treatments_tracking, R.id.navigation_balance, R.id.navigation_backup_and_restore}) {
            assertFalse(drawer.findItem(id).isEnabled());
        }
        assertTrue(drawer.findItem(R.id.navigation_settings).isEnabled() && drawer.findItem(R.id.navigation_about).isEnabled());
    }

    /** The server's own rules: the first check writes the install record, and an install 85 days old opens limited. */
    @Test
    public void anInstall85DaysOldOpensBlockedOnTheServersRules() throws Exception {
        AppHost.boot();
        Context c = AppHost.context();
        NataGeneralParams.getInstance(c).setShowMenuShowcase(false, true);
        // The install time is stored only locally, and this test writes no rules of its own.
        long installed = System.currentTimeMillis() - 85 * DAY;
        c.getSharedPreferences("NataInstallCheckerPrefsFile", Context.MODE_PRIVATE).edit().putLong("INSTALL_TIME_MILLIS", installed).commit();
        MenuActivity menu = open();
        Fixture.await(() -> NataInstallChecker.getInstance().getWorkMode(menu) == NataWorkMode.BLOCKED);
        assertTrue(message(open()).contains(c.getString(R.string.install_nata_is_limited, "Nata")));
        // After the check, the install record in Firestore is expected to hold the locally stored
        // install time.
        assertEquals(installed, FirebaseFirestore.getInstance().collection("Installs").document("4e61746131323334").get()
                .getResult().toObject(FirestoreInstallInfo.class).getInstallTimeMillis());
    }

    /** A zero light-ads limit keeps light ads at any age; the rules are read at most every two days; BLOCKED on a tablet. */
    @Test
    @Config(qualifiers = "sw600dp")
    public void zeroLimitCheckWindowAndBlockedTablet() throws Exception {
        AppHost.boot();
        Context c = AppHost.context();
        NataGeneralParams.getInstance(c).setShowMenuShowcase(false, true);
        c.getSharedPreferences("NataInstallCheckerPrefsFile", Context.MODE_PRIVATE).edit()
                .putLong("INSTALL_TIME_MILLIS", System.currentTimeMillis() - 100 * DAY).commit();
        // A light-ads limit of 0 is expected to give light ads even at 100 days.
        rules(0, 20, 30, 40);
        MenuActivity menu = open();
        // Waits only until the mode leaves INIT, so the next assert checks which mode the check
        // chose.
        Fixture.await(() -> NataInstallChecker.getInstance().getWorkMode(menu) != NataWorkMode.INIT);
        assertEquals(NataWorkMode.FREE_LIGHT_ADS, NataInstallChecker.getInstance().getWorkMode(menu));

        // These rules would block a 100-day install, but the next start still gets light ads
        // because the last check was less than two days ago.
        rules(10, 20, 30, 40);
        Fixture.settle();
        assertEquals(NataWorkMode.FREE_LIGHT_ADS, NataInstallChecker.getInstance().getWorkMode(open()));
        MenuActivity blocked = twoDaysLater(NataWorkMode.BLOCKED);
        // With the sw600dp qualifier the locked features are dashboard buttons; each listed one is
        // disabled, while Settings and About stay enabled.
        for (int id : new int[] {R.id.buttonCalender, R.id.buttonPriceList, R.id.buttonClients, R.id.buttonTreatmentsTracking,
                R.id.buttonIncomeAndExpenses, R.id.buttonBackupAndRestore}) {
            assertFalse(blocked.findViewById(id).isEnabled());
        }
        assertTrue(blocked.findViewById(R.id.buttonSettings).isEnabled() && blocked.findViewById(R.id.buttonAbout).isEnabled());
    }
}

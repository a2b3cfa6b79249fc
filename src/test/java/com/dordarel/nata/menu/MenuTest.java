/*
 * Tests the main menu on phone and tablet layouts. The covered areas are the dashboard clock, date
 * and coming appointments; opening each screen while an unpaid user's actions counter drops; the
 * free-period message and reminders button; the exit prompt; and the locked drawer once the free
 * period has run out. Helpers book appointments through NataDB, set an install time and the
 * Firestore install rules before opening the menu through the login screen, and wait for the
 * licence check with a polling loop that drives the main looper.
 */
package com.dordarel.nata.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dordarel.nata.AppHost;
import com.dordarel.nata.R;
import com.dordarel.nata.about.AboutActivity;
import com.dordarel.nata.about.BuySubscriptionActivity;
import com.dordarel.nata.balance.BalanceActivity;
import com.dordarel.nata.calendar.Appointment;
import com.dordarel.nata.calendar.CalendarActivity;
import com.dordarel.nata.calendar.CalendarViewType;
import com.dordarel.nata.calendar.Treatment;
import com.dordarel.nata.clients.Client;
import com.dordarel.nata.clients.ClientsActivity;
import com.dordarel.nata.common.NataActivity;
import com.dordarel.nata.common.NataGeneralParams;
import com.dordarel.nata.db.NataDB;
import com.dordarel.nata.dbbackup.NataDBBackupRestoreActivity;
import com.dordarel.nata.install.FirestoreCommonInstallRules;
import com.dordarel.nata.install.NataInstallChecker;
import com.dordarel.nata.login.LoginActivity;
import com.dordarel.nata.manualmessages.ManualMessagesActivity;
import com.dordarel.nata.pricelist.PriceListActivity;
import com.dordarel.nata.settings.SettingsActivity;
import com.dordarel.nata.smscoins.SmsCoinsActivity;
import com.dordarel.nata.treatmentstracking.TreatmentsTrackingActivity;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.Calendar;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /**
     * The order matches both the drawer entries and the tablet buttons below, so index i pairs
     * each one with its expected screen.
     */
    private static final Class<?>[] SCREENS = {CalendarActivity.class, PriceListActivity.class, ClientsActivity.class,
            TreatmentsTrackingActivity.class, BalanceActivity.class, SettingsActivity.class,
            NataDBBackupRestoreActivity.class, AboutActivity.class};

    @Test
    public void dashboardShowsClockDateAndTheComingDays() throws Exception {
        Appointment tomorrow = book("Dana", true, 1);
        Appointment later = book("Noa", true, 8); // past the 7 dashboard days
        MenuActivity menu = (MenuActivity) AppHost.startAfterWizard();
        Thread.sleep(300); // the clock ticks every second
        // Running the main looper after the sleep lets the pending clock update draw the time
        // text.
        ShadowLooper.idleMainLooper();
        assertTrue(text(menu, R.id.dashboard_time).matches("\\d\\d:\\d\\d:\\d\\d"));
        Calendar now = Calendar.getInstance();
        // (?s) lets ".*" also match line breaks inside the date text, which must hold ", <today's
        // day> " and end with the year.
        assertTrue(text(menu, R.id.dashboard_date).matches("(?s).*, " + now.get(Calendar.DAY_OF_MONTH) + " .*" + now.get(Calendar.YEAR)));
        ViewGroup dashboard = menu.findViewById(R.id.dashboard_layout);
        // Dashboard rows are tagged with the appointment ID as a string; the appointment 8 days
        // out has no row.
        assertNull(dashboard.findViewWithTag("" + later.getID()));
        TextView row = dashboard.findViewWithTag("" + tomorrow.getID());
        assertTrue(row.getText().toString().contains("Dana"));

        row.performLongClick();
        AlertDialog dayMenu = ShadowAlertDialog.getLatestAlertDialog();
        // The first item of the long-press dialog opens the calendar on that day. The started
        // intent carries the appointment's start time as "Date" and the DAY view type.
        shadowOf(dayMenu.getListView()).performItemClick(0);
        Intent day = shadowOf(menu).getNextStartedActivity();
        assertEquals(CalendarActivity.class.getName(), day.getComponent().getClassName());
        assertEquals(tomorrow.getStartTimeMillis(), day.getLongExtra("Date", 0));
        assertEquals(CalendarViewType.DAY, day.getSerializableExtra("ViewType"));
    }

    @Test
    public void eachDrawerEntryOpensItsScreenThroughTheActionCounter() throws Exception {
        NataGeneralParams params = NataGeneralParams.getInstance(AppHost.context());
        // SMS coins are turned on before the menu starts, so the drawer's coins entry exercised
        // last takes part; the tablet test, without this setting, finds the coins button hidden.
        params.setSmsCoinsEnable(true);
        params.save();
        MenuActivityPhone menu = counted((MenuActivityPhone) AppHost.startAfterWizard());
        Menu drawer = ((NavigationView) menu.findViewById(R.id.navigation_view)).getMenu();
        int[] entries = {R.id.navigation_calendar, R.id.navigation_price_list, R.id.navigation_clients,
                R.id.navigation_treatments_tracking, R.id.navigation_balance, R.id.navigation_settings,
                R.id.navigation_backup_and_restore, R.id.navigation_about};
        for (int i = 0; i < entries.length; i++) {
            // Each entry opens its screen and takes one action off the counter, which starts at
            // 40: the first entry leaves 39 and the eighth (About) leaves 32.
            assertTrue(menu.onNavigationItemSelected(drawer.findItem(entries[i])));
            assertOpened(menu, SCREENS[i], 39 - i);
        }
        assertTrue(menu.onNavigationItemSelected(drawer.findItem(R.id.navigation_sms_coins)));
        // The coins screen takes the next action, 32 down to 31.
        assertOpened(menu, SmsCoinsActivity.class, 31);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletStartsOnButtonsThatOpenTheirScreensThroughTheActionCounter() throws Exception {
        MenuActivityTablet menu = counted((MenuActivityTablet) AppHost.startAfterWizard());
        int[] buttons = {R.id.buttonCalender, R.id.buttonPriceList, R.id.buttonClients, R.id.buttonTreatmentsTracking,
                R.id.buttonIncomeAndExpenses, R.id.buttonSettings, R.id.buttonBackupAndRestore, R.id.buttonAbout};
        for (int i = 0; i < buttons.length; i++) {
            menu.findViewById(buttons[i]).performClick();
            // Math.min caps the drop at 6: Backup (i=6) leaves 33, and About (i=7) also expects 33
            // because it does not count.
            assertOpened(menu, SCREENS[i], 39 - Math.min(i, 6)); // About opens directly, not through the counter
        }
        assertFalse(menu.findViewById(R.id.buttonSmsCoins).isShown());
    }

    @Test
    public void freePeriodMessageAndRemindersOpenTheirScreensAndBackAsksToExit() throws Exception {
        book("Dana", true, 1);
        // 55 days lies between the first two day counts set in openAfterDays (50 and 60); the
        // message must include the number 55.
        MenuActivity menu = openAfterDays(55);
        TextView message = menu.findViewById(R.id.free_period_message_text_view);
        assertTrue(message.getText().toString().contains("55"));
        assertFalse(menu.findViewById(R.id.medal_text_view).isShown()); // unpaid: no medal
        message.performClick();
        assertEquals(BuySubscriptionActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        sendRemindersButton(menu).performClick();
        assertEquals(ManualMessagesActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        menu.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(menu.getString(R.string.deshboard_check_if_sure), shadowOf(exit).getTitle().toString());
        // The neutral button stays; after the looper runs, the dialog is closed and the menu is
        // still open.
        exit.getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); // Stay
        ShadowLooper.idleMainLooper();
        assertFalse(exit.isShowing() || menu.isFinishing());
    }

    @Test
    public void remindersNeedAClientWhoAllowsSmsAndTheBlockedModeLocksTheScreens() throws Exception {
        book("Dana", false, 1);
        MenuActivityPhone menu = (MenuActivityPhone) openAfterDays(55);
        // The only client for tomorrow refuses SMS, so no screen starts and a "no data" toast
        // appears instead.
        sendRemindersButton(menu).performClick();
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertEquals(menu.getString(R.string.manual_messages_sender_no_data), ShadowToast.getTextOfLatestToast());

        // 85 days is past all four day counts set in openAfterDays (50, 60, 70 and 80).
        menu = (MenuActivityPhone) openAfterDays(85);
        // In this mode the dashboard has no reminders button at all.
        assertNull(sendRemindersButton(menu));
        Menu drawer = ((NavigationView) menu.findViewById(R.id.navigation_view)).getMenu();
        assertFalse(drawer.findItem(R.id.navigation_calendar).isEnabled());
        assertFalse(drawer.findItem(R.id.navigation_backup_and_restore).isEnabled());
        // Calendar and backup are disabled in the drawer while settings stays usable.
        assertTrue(drawer.findItem(R.id.navigation_settings).isEnabled());
    }

    /** A client with an appointment {@code days} from today at 10:00, booked through the app's database code. */
    private static Appointment book(String name, boolean allowSms, int days) {
        // Every booked client gets the same phone number; only the name and SMS consent differ.
        Context context = AppHost.context();
        NataDB db = new NataDB(context);
        Client client = new Client.Builder().firstName(name).phone1("0501234567").allowSMS(allowSms).build();
        db.clientsAdd(context, client);
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DAY_OF_YEAR, days);
        // Only the hour is set, so minutes and seconds keep the current time's values.
        at.set(Calendar.HOUR_OF_DAY, 10);
        Appointment appointment = new Appointment(at.getTimeInMillis(), client.getID(), name, "");
        appointment.addTreatment(new Treatment(-1, -1, 0, "Haircut", 50, 30));
        // The appointment is written through the app's own database code, so the dashboard reads
        // it the way it reads real bookings.
        db.appointmentAdd(context, appointment);
        return appointment;
    }

    /**
     * The app installed {@code days} ago with the free-period rules on the server, reminders on: the first
     * opening reads the rules, the next one shows the work mode they give.
     */
    private static MenuActivity openAfterDays(int days) throws Exception {
        AppHost.boot();
        FirestoreCommonInstallRules rules = new FirestoreCommonInstallRules();
        // The four free-period day counts rise in steps of ten, from 50 to 80.
        rules.setNumberOfDaysForFreeA_LightAds(50);
        rules.setNumberOfDaysForFreeB_LightAdsAndWarning(60);
        rules.setNumberOfDaysForFreeC_HeavyAds(70);
        rules.setNumberOfDaysForFreeD_HeavyAdsAndWarning(80);
        FirebaseFirestore.getInstance().collection("Common").document("InstallRules").set(rules);
        // Clearing the installer's preferences first leaves only an install time of days × one day
        // before now, so any earlier install state is dropped.
        AppHost.context().getSharedPreferences("NataInstallCheckerPrefsFile", Context.MODE_PRIVATE).edit().clear()
                .putLong("INSTALL_TIME_MILLIS", System.currentTimeMillis() - days * NataActivity.ONE_DAY_IN_MILLIS).commit();
        NataGeneralParams params = NataGeneralParams.getInstance(AppHost.context());
        params.setAppointmentsReminderEnable(true);
        params.setShowMenuShowcase(false, true);
        MenuActivity first = open();
        // Polls until the installer's free-period message is non-empty, showing that the rules
        // have been read; only the second opening is returned.
        await(() -> !NataInstallChecker.getInstance().getFreePeriodMessage(first).isEmpty());
        return counted(open());
    }

    private static MenuActivity open() {
        // Starts the login activity and follows whatever it launches; the caller relies on that
        // being a menu.
        return (MenuActivity) AppHost.follow(Robolectric.buildActivity(LoginActivity.class).setup().get());
    }

    /** Waits for the licence check, which shows an unpaid user the actions counter. */
    private static <T extends Activity> T counted(T menu) throws InterruptedException {
        // The actions counter layout becomes visible only once the licence check has treated the
        // user as unpaid.
        await(() -> menu.findViewById(R.id.dashboard_operations_layout).isShown());
        return menu;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 10 ms each, about 5 seconds, running the main looper each time; on
        // timeout it returns quietly and the following assertion fails instead.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    private static void assertOpened(Activity menu, Class<?> screen, int actionsLeft) {
        // Takes the next started intent off the shadow, so each call checks exactly one launch.
        assertEquals(screen.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        assertEquals(String.valueOf(actionsLeft), text(menu, R.id.textViewOperationsCounter));
    }

    /**
     * Returns the button inside the first dashboard child that is a ViewGroup whose first child is
     * a Button, or null when no child matches.
     */
    private static Button sendRemindersButton(Activity menu) {
        ViewGroup dashboard = menu.findViewById(R.id.dashboard_layout);
        for (int i = 0; i < dashboard.getChildCount(); i++) {
            View wrapper = dashboard.getChildAt(i);
            if (wrapper instanceof ViewGroup && ((ViewGroup) wrapper).getChildAt(0) instanceof Button) {
                return (Button) ((ViewGroup) wrapper).getChildAt(0);
            }
        }
        return null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

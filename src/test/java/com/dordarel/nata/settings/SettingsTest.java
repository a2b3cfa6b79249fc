/*
 * Robolectric tests of SettingsActivity: each test opens settings from the phone menu, changes
 * controls, saves or cancels, then checks NataGeneralParams, the database, the screen that
 * follows, the scheduled AlarmManager alarms or the replacement calendar server. The @Before step
 * gives every test a ready SIM and registers a lifecycle callback that places the Google account
 * in each activity's AccountManager before the activity is created. The helpers find spinner rows,
 * list rows and dialogs by their shown text or ID and answer them. waitFor polls while running the
 * main looper, for alarms and calendar lists that appear after the click that starts them. A child
 * screen's result is handed back to its caller by hand.
 */
package com.dordarel.nata.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dordarel.nata.AppHost;
import com.dordarel.nata.R;
import com.dordarel.nata.calendar.Appointment;
import com.dordarel.nata.calendar.AppointmentGeneralExternal;
import com.dordarel.nata.calendar.CalendarFirstDayOfWeek;
import com.dordarel.nata.common.NataCurrency;
import com.dordarel.nata.common.NataDateFormat;
import com.dordarel.nata.common.NataGeneralParams;
import com.dordarel.nata.common.NataLanguage;
import com.dordarel.nata.db.NataDB;
import com.dordarel.nata.haircolor.HairColorCompanyData;
import com.dordarel.nata.login.LoginActivity;
import com.dordarel.nata.menu.MenuActivityPhone;
import com.dordarel.nata.stubs.ReplacementServers;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The same account is placed on the device, returned from the account picker and used as the
     * owner of the replacement calendars.
     */
    private static final String ACCOUNT = "dana.salon@example.com";

    /** The device: a ready SIM, and a Google account that every screen's AccountManager holds. */
    @Before
    public void device() {
        ShadowTelephonyManager sim = shadowOf((TelephonyManager) AppHost.context().getSystemService(Context.TELEPHONY_SERVICE));
        sim.setSimState(TelephonyManager.SIM_STATE_READY);
        sim.setSimCountryIso("us");
        ((Application) AppHost.context()).registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {Application.ActivityLifecycleCallbacks.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onActivityPreCreated")) {
                        // Added per activity, before onCreate, so the account is present whenever
                        // a screen queries its AccountManager.
                        shadowOf(AccountManager.get((Activity) args[0])).addAccount(new Account(ACCOUNT, "com.google"));
                    }
                    return null;
                }));
    }

    /**
     * Selects a navigation item as the user would and returns the activity it started.
     */
    private static Activity go(Activity menu, int item) {
        ((MenuActivityPhone) menu).onNavigationItemSelected(((NavigationView) menu.findViewById(R.id.navigation_view)).getMenu().findItem(item));
        return AppHost.next(menu);
    }

    private static SettingsActivity open(Activity menu) {
        return (SettingsActivity) go(menu, R.id.navigation_settings);
    }

    /**
     * Compares each spinner row's shown text; a missing text throws an AssertionError naming it,
     * so a mistyped label fails the test at once.
     */
    private static void select(Activity a, int id, String text) {
        Spinner spinner = a.findViewById(id);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (((TextView) spinner.getAdapter().getView(i, null, spinner)).getText().toString().equals(text)) {
                spinner.setSelection(i);
                return;
            }
        }
        throw new AssertionError(text);
    }

    /**
     * The looper is idled first so the rows are laid out; only visible children are searched, and
     * the child index is shifted by the first visible position to get the adapter position.
     */
    private static void click(Activity a, int list, int label, String text) {
        ShadowLooper.idleMainLooper();
        ExpandableListView view = a.findViewById(list);
        for (int i = 0; i < view.getChildCount(); i++) {
            TextView row = view.getChildAt(i).findViewById(label);
            if (row != null && row.getText().toString().equals(text)) {
                view.performItemClick(view.getChildAt(i), i + view.getFirstVisiblePosition(), 0);
                return;
            }
        }
        throw new AssertionError(text);
    }

    /**
     * Callers pass one or two texts, for the dialog's first and second fields in order; the
     * remaining field keeps its text before OK is pressed.
     */
    private static void enter(Dialog d, String... texts) {
        int[] ids = {R.id.inputEditText, R.id.inputEditText2};
        for (int i = 0; i < texts.length; i++) {
            ((EditText) d.findViewById(ids[i])).setText(texts[i]);
        }
        d.findViewById(R.id.dialogButtonOK).performClick();
    }

    /**
     * The looper is idled so the handlers posted by the positive button run before the test
     * continues.
     */
    private static void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The error dialog's message; the user closes it. */
    private static String error() {
        // The message is read before yes closes the dialog.
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        yes();
        return message;
    }

    /**
     * The click on the field opens the picker; the looper is idled before it is fetched and again
     * after OK so the new time is applied.
     */
    private static void time(Activity s, int id, int hour, int minute) {
        s.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        d.updateTime(hour, minute);
        d.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Keyed by the action of each alarm's saved intent; if two alarms share an action, the later
     * one in the list wins.
     */
    private static Map<String, ShadowAlarmManager.ScheduledAlarm> alarms(Context context) {
        Map<String, ShadowAlarmManager.ScheduledAlarm> alarms = new HashMap<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            alarms.put(shadowOf(alarm.operation).getSavedIntent().getAction(), alarm);
        }
        return alarms;
    }

    /**
     * Packs the trigger's local time as hour*100+minute, so 08:30 gives 830 and 02:00 gives 200.
     */
    private static int hourMinute(ShadowAlarmManager.ScheduledAlarm alarm) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(alarm.getTriggerAtMs());
        return c.get(Calendar.HOUR_OF_DAY) * 100 + c.get(Calendar.MINUTE);
    }

    /**
     * At most 200 rounds of 50 ms, about ten seconds; it returns quietly on timeout, leaving the
     * assertion that follows to fail.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Grants the last requested permissions and reports them all granted: a new int array is all
     * zeros, and zero is PERMISSION_GRANTED.
     */
    private static void allow(Activity activity) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
    }

    /** Opens the calendar-sync screen (choosing the account in Google's picker when asked) and waits for the account's calendars. */
    private static Activity configure(SettingsActivity s, boolean pick) throws Exception {
        s.findViewById(R.id.settings_calendar_sync_configure).performClick();
        Activity config = AppHost.next(s);
        if (pick) {
            // Permissions are granted once when the screen asks on start and again after the
            // account button asks.
            allow(config);
            config.findViewById(R.id.calendar_sync_select_account).performClick();
            allow(config);
            Intent picker = shadowOf(config).getNextStartedActivity();
            shadowOf(config).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
        }
        Spinner calendars = config.findViewById(R.id.calendar_sync_calendars_spinner);
        // The spinner gains entries only after the account's calendars load in the background;
        // more than two entries means that load has finished.
        waitFor(() -> calendars.getCount() > 2);
        return config;
    }

    /**
     * The sync screen's result is handed to the settings screen by hand, since Robolectric does
     * not deliver it.
     */
    private static void ok(SettingsActivity s, Activity config) {
        config.findViewById(R.id.button_ok).performClick();
        shadowOf(s).receiveResult(config.getIntent(), shadowOf(config).getResultCode(), shadowOf(config).getResultIntent());
    }

    // General group
    @Test
    public void generalSettingsShowOnDashboardAndCalendar() throws Exception {
        Activity menu = AppHost.startAfterWizard();
        // An appointment ten days ahead: the dashboard is empty at first and shows items once the
        // dashboard range is 14 days.
        new NataDB(menu).appointmentAdd(menu, new Appointment(System.currentTimeMillis() + 10 * 86400000L, 0, "Dana", ""));
        assertEquals(0, ((ViewGroup) menu.findViewById(R.id.dashboard_layout)).getChildCount());
        SettingsActivity s = open(menu);
        ((EditText) s.findViewById(R.id.company_name_edit_text)).setText("Salon Nata");
        select(s, R.id.language_spinner, "German");
        select(s, R.id.currency_spinner, "Euro");
        select(s, R.id.date_format_spinner, "DD.MM.YYYY");
        select(s, R.id.first_day_of_week_spinner, "Sunday");
        select(s, R.id.settings_dashboard_days_spinner, "14");
        // The handlers take a View that is not needed here, so null is passed.
        s.onSaveClick(null);
        // follow returns the activity that saving leads to, here the menu again.
        menu = AppHost.follow(s);
        assertEquals("Salon Nata", ((TextView) menu.findViewById(R.id.company_name)).getText().toString());
        // Choosing German must change the app's locale, not only the stored setting.
        assertEquals("de", menu.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertTrue(((ViewGroup) menu.findViewById(R.id.dashboard_layout)).getChildCount() > 0);
        NataGeneralParams p = NataGeneralParams.getInstance(menu);
        assertEquals(NataLanguage.GERMAN, p.getLanguage());
        assertEquals(NataCurrency.EURO, p.getCurrency());
        assertEquals(NataDateFormat.DOT_DD_MM_YYYY, p.getDateFormat());
        assertEquals(CalendarFirstDayOfWeek.SUNDAY, p.getFirstDayOfWeek());
        assertEquals(14, p.getDashboardDays());
        s = open(menu);
        assertEquals("Salon Nata", ((EditText) s.findViewById(R.id.company_name_edit_text)).getText().toString());
        assertEquals("Euro", ((Spinner) s.findViewById(R.id.currency_spinner)).getSelectedItem().toString());
        s.onCancelClick(null);
        Activity calendar = go(menu, R.id.navigation_calendar);
        // The column ID is looked up by name at runtime, and its header must now start the week on
        // Sunday.
        TextView firstColumn = calendar.findViewById(calendar.getResources().getIdentifier("title_col_1", "id", calendar.getPackageName()));
        assertEquals(calendar.getString(R.string.calendar_sunday), firstColumn.getText().toString());
    }

    // Password group
    @Test
    public void passwordAskedAtNextStartThenRemoved() throws Exception {
        SettingsActivity s = open(AppHost.startAfterWizard());
        // Ticking the box first asks for confirmation, then opens the two-field password dialog.
        s.findViewById(R.id.enable_login_checkbox).performClick();
        yes();
        Dialog d = ShadowDialog.getLatestDialog();
        // An empty password and a confirmation that differs only in letter case are both rejected
        // with their own messages.
        enter(d, "", "");
        assertEquals(s.getString(R.string.settings_empty_password), error());
        enter(d, "secret", "secreT");
        assertEquals(s.getString(R.string.settings_confirm_password_not_equal), error());
        enter(d, "secret", "secret");
        // A set password is shown only as a fixed run of asterisks.
        assertEquals("***************", ((TextView) s.findViewById(R.id.password)).getText().toString());
        s.onSaveClick(null);
        // Once a password is saved, the next start opens the login screen; after logging in, the
        // menu follows.
        Activity login = AppHost.follow(s);
        assertTrue(login instanceof LoginActivity);
        ((EditText) login.findViewById(R.id.editTextPassword)).setText("secret");
        ((LoginActivity) login).onLogin(null);
        s = open(AppHost.next(login));
        // Unticking, once confirmed, removes the password, so the next start goes straight to the
        // menu.
        s.findViewById(R.id.enable_login_checkbox).performClick();
        yes();
        assertEquals(s.getString(R.string.settings_no_password), ((TextView) s.findViewById(R.id.password)).getText().toString());
        s.onSaveClick(null);
        assertTrue(AppHost.follow(s) instanceof MenuActivityPhone);
        assertFalse(NataGeneralParams.getInstance(s).hasPassword());
    }

    // Appointment reminders, appointment notifications and birthday greetings; save re-arms their alarms
    @Test
    public void remindersNotificationsAndBirthdaysArmAlarms() throws Exception {
        Activity menu = AppHost.startAfterWizard();
        long start = System.currentTimeMillis() + 86400000L;
        // An appointment one day ahead with notifications on, so saving must arm its notification
        // alarm.
        Appointment appointment = new Appointment(start, 0, "Dana", "");
        appointment.setEnableNotificationInt(1);
        new NataDB(menu).appointmentAdd(menu, appointment);
        SettingsActivity s = open(menu);
        s.findViewById(R.id.settings_appointments_reminder_check_box).performClick();
        time(s, R.id.settings_appointments_reminder_time_text_view, 8, 30);
        // Reminder two days before at 08:30, notification 30 minutes before, birthday greeting at
        // 09:15.
        select(s, R.id.settings_appointments_reminder_days_before_spinner, "2");
        s.findViewById(R.id.settings_appointments_notification_check_box).performClick();
        select(s, R.id.settings_appointments_notification_minutes_before_spinner, "30");
        s.findViewById(R.id.settings_birthday_reminder_check_box).performClick();
        time(s, R.id.settings_birthday_reminder_time_text_view, 9, 15);
        ((EditText) s.findViewById(R.id.birthday_reminder_edit_text)).setText("Happy birthday!");
        s.onSaveClick(null);
        // A successful save finishes the settings screen.
        assertTrue(s.isFinishing());
        NataGeneralParams p = NataGeneralParams.getInstance(s);
        assertTrue(p.isAppointmentsReminderEnable() && p.isNotificationEnable() && p.isBirthdayReminder());
        assertEquals("08:30", p.getAppointmentsReminderTime());
        assertEquals(2, p.getAppointmentsReminderDaysBefore());
        assertEquals(30, p.getNotificationMinutesBefore());
        assertEquals("09:15", p.getBirthdayReminderTime());
        assertEquals("Happy birthday!", p.getBirthdayGreetings());
        assertEquals(830, hourMinute(alarms(s).get("NATA_APPOINTMENTS_REMINDER_ACTION")));
        assertEquals(915, hourMinute(alarms(s).get("BIRTHDAY_REMINDER_ACTION")));
        // The notification alarm appears only after the save has returned, so it is waited for; it
        // must fire 30 minutes, 1,800,000 ms, before the start.
        waitFor(() -> alarms(s).containsKey("APPOINTMENT_NOTIFICATION_ACTION"));
        assertEquals(start - 30 * 60000L, alarms(s).get("APPOINTMENT_NOTIFICATION_ACTION").getTriggerAtMs());
    }

    // Hair-colour companies and product lines
    @Test
    public void hairColorCompanyWithProductLines() throws Exception {
        SettingsActivity s = open(AppHost.startAfterWizard());
        // With no company selected, the add button adds a company; an empty name is rejected.
        s.findViewById(R.id.settings_hair_color_support_check_box).performClick();
        Button add = s.findViewById(R.id.settings_hair_color_add_button);
        add.performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        enter(d, "");
        assertEquals(s.getString(R.string.settings_hair_color_empty_item, s.getString(R.string.settings_hair_color_company)), error());
        enter(d, "Wella");
        add.performClick();
        d = ShadowDialog.getLatestDialog();
        // Adding Wella again is refused and the dialog is cancelled.
        enter(d, "Wella");
        assertEquals(s.getString(R.string.settings_hair_color_company_already_exist, "Wella"), error());
        d.findViewById(R.id.dialogButtonCancel).performClick();
        // Selecting the company header switches the add button to adding product lines under it.
        click(s, R.id.settings_hair_color_company_expandable_list_view, R.id.lblListHeader, "Wella");
        assertEquals(s.getString(R.string.settings_hair_color_add_product_line_button), add.getText().toString());
        add.performClick();
        d = ShadowDialog.getLatestDialog();
        enter(d, "");
        assertEquals(s.getString(R.string.settings_hair_color_empty_item, s.getString(R.string.settings_hair_color_product_line)), error());
        enter(d, "Koleston");
        // Illumina is added, then Koleston a second time, which is refused as a duplicate line.
        for (String line : new String[] {"Illumina", "Koleston"}) {
            add.performClick();
            d = ShadowDialog.getLatestDialog();
            enter(d, line);
        }
        assertEquals(s.getString(R.string.settings_hair_color_product_line_already_exist, "Koleston"), error());
        d.findViewById(R.id.dialogButtonCancel).performClick();
        // Removing the selected Illumina line asks for confirmation; only Wella with Koleston is
        // stored on save.
        click(s, R.id.settings_hair_color_company_expandable_list_view, R.id.lblListItem, "Illumina");
        s.findViewById(R.id.settings_hair_color_remove_button).performClick();
        yes();
        s.onSaveClick(null);
        assertTrue(NataGeneralParams.getInstance(s).isHairColorSupport());
        HairColorCompanyData data = new NataDB(s).hairColorCompanyDataGet();
        assertEquals(Arrays.asList("Wella"), data.getCompanyList());
        assertEquals(Arrays.asList("Koleston"), data.getProductLineList("Wella"));
    }

    /**
     * The balance screen's menu entry is shown only while balance is enabled.
     */
    private static boolean balanceShown(Activity menu) {
        return ((NavigationView) menu.findViewById(R.id.navigation_view)).getMenu().findItem(R.id.navigation_balance).isVisible();
    }

    // Balance on / off and auto-delete of old appointments
    @Test
    public void balanceSwitchAndAutoDelete() throws Exception {
        SettingsActivity s = open(AppHost.startAfterWizard());
        // Balance starts enabled, so this first click turns it off and the menu hides it.
        s.findViewById(R.id.settings_enable_balance_check_box).performClick();
        s.onSaveClick(null);
        Activity menu = AppHost.follow(s);
        assertFalse(balanceShown(menu));
        s = open(menu);
        s.findViewById(R.id.settings_enable_balance_check_box).performClick();
        // Balance on again, plus auto-delete after 90 days: the delete alarm carries 90 as an
        // extra and fires at 02:00.
        s.findViewById(R.id.settings_auto_delete_appointments_check_box).performClick();
        select(s, R.id.settings_auto_delete_appointments_spinner, "90");
        s.onSaveClick(null);
        assertTrue(balanceShown(AppHost.follow(s)));
        NataGeneralParams p = NataGeneralParams.getInstance(s);
        assertTrue(p.isEnableBalance() && p.isAutoDeleteAppointments());
        assertEquals(90, p.getDeleteAppointmentsDaysAfter());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms(s).get("DELETE_APPOINTMENTS_ACTION");
        assertEquals(90, shadowOf(alarm.operation).getSavedIntent().getIntExtra("DELETE_APPOINTMENTS_DAYS_AFTER", 0));
        assertEquals(200, hourMinute(alarm));
    }

    // Google Calendar sync: account and main calendar
    @Test
    public void calendarSyncAccountAndMainCalendar() throws Exception {
        SettingsActivity s = open(AppHost.startAfterWizard());
        // The calendar exists on the replacement server before the sync screen loads, so it is
        // offered in the spinner.
        String salon = ReplacementServers.addCalendar(ACCOUNT, "Salon", "Europe/Berlin").get("id").getAsString();
        s.findViewById(R.id.settings_calendar_sync_enable_check_box).performClick();
        Activity config = configure(s, true);
        select(config, R.id.calendar_sync_calendars_spinner, "Salon");
        ok(s, config);
        assertEquals(ACCOUNT, ((TextView) s.findViewById(R.id.settings_calendar_sync_account_name_text_view)).getText().toString());
        assertEquals("Salon", ((TextView) s.findViewById(R.id.settings_calendar_sync_calendar_name_edit_text)).getText().toString());
        s.onSaveClick(null);
        NataGeneralParams p = NataGeneralParams.getInstance(s);
        assertTrue(p.isCalendarSyncEnable());
        assertEquals(ACCOUNT, p.getCalendarSyncAccountName());
        assertEquals(salon, p.getCalendarSyncCalendarID());
        assertEquals("Salon", p.getCalendarSyncCalendarName());
        // Enabling sync schedules a repeating alarm whose interval equals the stored sync
        // interval.
        assertEquals(p.getCalendarSyncInterval(), alarms(s).get("GOOGLE_CALENDAR_SYNC_ACTION").getIntervalMs());
    }

    // A new calendar needs a new, non-empty name; an extra calendar dropped on save takes its events along
    @Test
    public void calendarSyncCreateCalendarAndDropExtraCalendar() throws Exception {
        Activity menu = AppHost.startAfterWizard();
        String salon = ReplacementServers.addCalendar(ACCOUNT, "Salon", "Europe/Berlin").get("id").getAsString();
        SettingsActivity s = open(menu);
        s.findViewById(R.id.settings_calendar_sync_enable_check_box).performClick();
        Activity config = configure(s, true);
        // A new calendar needs a name that is not empty and not already used on the account; Nata
        // is then created.
        config.findViewById(R.id.calendar_sync_create_calendar).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        enter(d, "");
        assertEquals(s.getString(R.string.settings_calendar_sync_empty_calendar), error());
        enter(d, "Salon");
        assertEquals(s.getString(R.string.settings_calendar_sync_exist_calendar, "Salon"), error());
        enter(d, "Nata");
        Spinner calendars = config.findViewById(R.id.calendar_sync_calendars_spinner);
        // The created calendar adds one more spinner entry, so the wait threshold rises to three.
        waitFor(() -> calendars.getCount() > 3);
        // Ticking Salon in the extra-calendars list stores its ID as the only additional calendar.
        click(config, R.id.calendar_sync_additional_calendars_list_view, R.id.calendar_name_text_view, "Salon");
        ok(s, config);
        s.onSaveClick(null);
        NataGeneralParams p = NataGeneralParams.getInstance(s);
        assertEquals("Nata", p.getCalendarSyncCalendarName());
        assertEquals("Nata", ReplacementServers.calendarList(ACCOUNT).get(p.getCalendarSyncCalendarID()).get("summary").getAsString());
        assertEquals(salon, p.getCalendarSyncAdditionalIDs());
        long start = System.currentTimeMillis() + 86400000L;
        NataDB db = new NataDB(menu);
        // An event from the Salon calendar, stored for tomorrow, which dropping that calendar must
        // delete.
        db.appointmentAdd(menu, new AppointmentGeneralExternal("e1", false, salon, start, "Cut", "", 60), 1);
        assertFalse(db.appointmentGet(start - 1, start + 1, false).getFutureAppointmentsMapByDay().isEmpty());
        s = open(menu);
        config = configure(s, false);
        // Ticking Salon again drops it; saving then asks whether to remove its events, and
        // confirming clears the ID list and the stored event.
        click(config, R.id.calendar_sync_additional_calendars_list_view, R.id.calendar_name_text_view, "Salon");
        ok(s, config);
        s.onSaveClick(null);
        assertEquals(s.getString(R.string.settings_calendar_sync_remove_events), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        yes();
        // The p obtained before this save is read again, so the check relies on that instance
        // showing the newly saved values.
        assertEquals("", p.getCalendarSyncAdditionalIDs());
        assertTrue(db.appointmentGet(start - 1, start + 1, false).getFutureAppointmentsMapByDay().isEmpty());
    }

    // Without a ready SIM, stored reminders and birthday greetings show as off; Cancel keeps what is stored
    @Test
    public void remindersNeedSimAndCancelKeepsSettings() throws Exception {
        // Set before the menu starts, so the settings screen sees no usable SIM.
        shadowOf((TelephonyManager) AppHost.context().getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        Activity menu = AppHost.startAfterWizard();
        NataGeneralParams p = NataGeneralParams.getInstance(menu);
        p.setAppointmentsReminderEnable(true);
        p.setBirthdayReminder(true);
        p.save();
        SettingsActivity s = open(menu);
        // Stored reminder settings are shown unchecked with their options hidden while there is no
        // SIM.
        assertFalse(((CheckBox) s.findViewById(R.id.settings_appointments_reminder_check_box)).isChecked());
        assertFalse(((CheckBox) s.findViewById(R.id.settings_birthday_reminder_check_box)).isChecked());
        assertEquals(View.GONE, s.findViewById(R.id.appointments_reminder_config_layout).getVisibility());
        assertEquals(View.GONE, s.findViewById(R.id.birthday_reminder_config_layout).getVisibility());
        ((EditText) s.findViewById(R.id.company_name_edit_text)).setText("Salon Nata");
        // Cancel stores nothing: the typed company name is dropped and the stored reminder flags
        // stay on.
        s.onCancelClick(null);
        assertTrue(s.isFinishing());
        assertTrue(p.isAppointmentsReminderEnable() && p.isBirthdayReminder());
        assertNull(p.getCompanyName());
    }
}

/*
 * Shows and edits the app's general settings. onCreate loads the stored values from
 * NataGeneralParams into the screen's widgets; the user changes them through checkboxes, spinners,
 * pickers and dialogs; save() writes them back when Save is pressed. Each feature checkbox
 * controls the visibility of its own configuration layout through the toggle helpers, which
 * onCreate, onResume and the XML click handlers call again so the layouts follow the boxes. save()
 * compares the new values with the stored ones before overwriting them and collects what changed
 * in a SaveResult; onSaveClick then rebuilds reminders on a background thread and either restarts
 * the app or finishes. The static handleBroadcastReceiver methods re-arm the same daily alarms
 * from stored settings alone, and a phone-number lookup over accounts and contacts fills the SMS
 * sender field.
 */
package com.dordarel.nata.settings;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.Credentials;
import com.google.android.gms.auth.api.credentials.CredentialsClient;
import com.google.android.gms.auth.api.credentials.CredentialsOptions;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.gms.auth.api.credentials.IdentityProviders;
import com.google.api.client.util.Lists;
import com.dordarel.nata.R;
import com.dordarel.nata.analytics.NataAnalytics;
import com.dordarel.nata.broadcastreceiver.NataBroadcastReceiver;
import com.dordarel.nata.calendar.AppointmentNotificationManager;
import com.dordarel.nata.calendar.CalendarFirstDayOfWeek;
import com.dordarel.nata.common.NataActivity;
import com.dordarel.nata.common.NataAlarmManager;
import com.dordarel.nata.common.NataComponent;
import com.dordarel.nata.common.NataCurrency;
import com.dordarel.nata.common.NataDateFormat;
import com.dordarel.nata.common.NataEnterTextDialog;
import com.dordarel.nata.common.NataGeneralParams;
import com.dordarel.nata.common.NataGeneralUtil;
import com.dordarel.nata.common.NataLanguage;
import com.dordarel.nata.common.NataLanguageSpinner;
import com.dordarel.nata.common.NataNetworkUtils;
import com.dordarel.nata.common.NataTimePickerFragment;
import com.dordarel.nata.dbbackup.NataDBBackup;
import com.dordarel.nata.reminder.ReminderManager;
import com.dordarel.nata.settings.calendarsync.GoogleCalendarSyncConfigActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Widget fields are bound once in onCreate and read back in save(). The calendar IDs, the pending
 * password and the original notification values are kept in fields because no widget holds them.
 */
public class SettingsActivity extends NataActivity {

    private static final String TAG = "SettingsActivity";
    private static final boolean DEBUG = false;

    /**
     * Request code passed to startActivityForResult for the calendar-sync configuration screen;
     * onActivityResult matches it to read back the chosen account, calendar and additional
     * calendars.
     */
    private final static int REQUEST_CODE_CALENDAR_SYNC_CONFIGURE = 2054;

    /**
     * Request code for the hint-picker dialog started in onReminderSenderClick; its result carries
     * a Credential whose id becomes the SMS sender text.
     */
    private final static int REQUEST_CODE_PHONE_NUMBER = 2055;

    /**
     * Repeat period for the daily alarms: 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms.
     */
    private static final long REPEATING_PERIOD_INTERVAL_DAY_MILLIS = 86400000L;

    /**
     * These extra keys are used in both directions. onCalendarSyncConfigureClick sends the current
     * values under them, and onActivityResult reads the updated values back under the same keys,
     * so both screens must use the same strings.
     */
    public final static String INTENT_RESULT_UPDATED_ACCOUNT_NAME_KEY = "RESULT_ACCOUNT_NAME";
    public final static String INTENT_RESULT_UPDATED_CALENDAR_NAME_KEY = "RESULT_UPDATED_CALENDAR_NAME";
    public final static String INTENT_RESULT_UPDATED_CALENDAR_ID_KEY = "RESULT_UPDATED_CALENDAR_ID";
    public final static String INTENT_RESULT_UPDATED_ADDITIONAL_IDS_KEY = "RESULT_UPDATED_CALENDAR_ADDITIONAL_IDS";
    public final static String INTENT_RESULT_UPDATED_ADDITIONAL_NAMES_KEY = "RESULT_UPDATED_CALENDAR_ADDITIONAL_NAMES";

    private Spinner firstDayOfWeekSpinner;
    private NataLanguageSpinner languageSpinner;
    private Spinner currencySpinner;
    private Spinner dateFormatSpinner;
    private Spinner dashboardDaysSpinner;

    private CheckBox calendarSyncEnableCheckBox;
    private TextView calendarSyncAccountNameLabel;
    private TextView calendarSyncAccountNameTextView;
    private TextView calendarSyncCalendarNameLabel;
    private TextView calendarSyncCalendarNameTextView;
    private TextView calendarSyncCalendarAdditionalIDsTextView;
    private Button calendarSyncConfigure;
    private LinearLayout calendarSyncConfigLayout;

    private CheckBox smsCoinsCheckBox;
    private LinearLayout smsCoinsConfigLayout;

    private CheckBox appointmentsReminderCheckBox;
    private TextView appointmentsReminderTimeTextView;
    private Spinner appointmentsReminderDaysBeforeSpinner;
    private NataLanguageSpinner appointmentsReminderLanguageSpinner;
    private LinearLayout appointmentsReminderConfigLayout;
    private CheckBox appointmentsReminderAddConfirmArrivalCheckBox;
    private CheckBox appointmentsReminderSmsAutoEnableCheckBox;
    private LinearLayout appointmentsReminderSmsAutoEnableLayout;
    private LinearLayout appointmentsReminderSmsAutoSenderLayout;

    private CheckBox appointmentsNotificationCheckBox;
    private LinearLayout appointmentsNotificationConfigLayout;
    private Spinner appointmentsNotificationMinutesBeforeSpinner;
    private Spinner appointmentsNotificationMinutesBeforeAllDaySpinner;
    private CheckBox appointmentsNotificationDefaultCheckBox;

    private CheckBox birthdayReminderCheckBox;
    private TextView birthdayReminderTimeTextView;
    private EditText birthdayReminderEditText;
    private LinearLayout birthdayReminderConfigLayout;

    private CheckBox hairColorSupportCheckBox;

    private SettingsHairColorCompanyAdapter hairColorCompanyAdapter;

    private CheckBox enableBalanceCheckBox;

    private CheckBox autoDeleteAppointmentsCheckBox;
    private TextView autoDeleteAppointmentsLabel;
    private Spinner autoDeleteAppointmentsSpinner;
    private LinearLayout autoDeleteAppointmentsLayout;

    /**
     * The calendar ID and the semicolon-separated additional calendar IDs and names have no widget
     * of their own. onCreate loads them, onActivityResult replaces them, and save() writes them.
     * The names string is also rendered one per line by updateSyncCalendarAdditionalIDsTextView.
     */
    private String calendarSyncCalendarID = null;
    private String calendarSyncAdditionalIDs = null;
    private String calendarSyncAdditionalNames = null;

    private CheckBox enablePasswordCheckBox;
    private EditText companyNameEditText;
    private TextView passwordTextView;

    private TextView smsCoinsAccountTextView;
    private TextView appointmentsReminderSmsAutoSenderTextView;

    private AdView adView = null;

    /**
     * Holds a pending password change. Null means untouched, an empty string means remove, and any
     * other value is the new password. save() stores it only when it is non-null, then resets it
     * to null.
     */
    private String newPassword = null;

    private Resources resources;

    /**
     * Notification settings as they were when the screen opened. save() compares them with the
     * widget values to decide whether notifications and reminders must be rescheduled.
     */
    private boolean orgNotificationEnabled;
    private int orgNotificationMinutesBefore;
    private NotificationTimeAllDayEnum orgNotificationTimeAllDayEnum;

    /**
     * Routes the on-screen back button through the dispatcher so it behaves like the system Back
     * key.
     */
    public void onBackClick(View v) {
        getOnBackPressedDispatcher().onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        enablePasswordCheckBox = (CheckBox) findViewById(R.id.enable_login_checkbox);

        languageSpinner = (NataLanguageSpinner) findViewById(R.id.language_spinner);
        currencySpinner = (Spinner) findViewById(R.id.currency_spinner);
        dateFormatSpinner = (Spinner) findViewById(R.id.date_format_spinner);
        firstDayOfWeekSpinner = (Spinner) findViewById(R.id.first_day_of_week_spinner);
        dashboardDaysSpinner = (Spinner) findViewById(R.id.settings_dashboard_days_spinner);

        calendarSyncEnableCheckBox = (CheckBox) findViewById(R.id.settings_calendar_sync_enable_check_box);
        calendarSyncAccountNameLabel = (TextView) findViewById(R.id.settings_calendar_sync_account_name_label);
        calendarSyncAccountNameTextView = (TextView) findViewById(R.id.settings_calendar_sync_account_name_text_view);
        calendarSyncCalendarNameLabel = (TextView) findViewById(R.id.settings_calendar_sync_calendar_name_label);
        calendarSyncCalendarNameTextView = (TextView) findViewById(R.id.settings_calendar_sync_calendar_name_edit_text);
        calendarSyncCalendarAdditionalIDsTextView = (TextView) findViewById(R.id.settings_calendar_sync_additional_calendars_names_edit_text);
        calendarSyncConfigure = (Button) findViewById(R.id.settings_calendar_sync_configure);
        calendarSyncConfigLayout = (LinearLayout) findViewById(R.id.calendar_sync_config_layout);

        companyNameEditText = (EditText) findViewById(R.id.company_name_edit_text);
        passwordTextView = (TextView) findViewById(R.id.password);

        smsCoinsCheckBox = (CheckBox) findViewById(R.id.settings_sms_coins_check_box);
        smsCoinsConfigLayout = (LinearLayout) findViewById(R.id.settings_sms_coins_config_layout);
        smsCoinsAccountTextView = (TextView) findViewById(R.id.settings_sms_coins_account_text_view);

        appointmentsReminderCheckBox = (CheckBox) findViewById(R.id.settings_appointments_reminder_check_box);
        appointmentsReminderTimeTextView = (TextView) findViewById(R.id.settings_appointments_reminder_time_text_view);
        appointmentsReminderDaysBeforeSpinner = (Spinner) findViewById(R.id.settings_appointments_reminder_days_before_spinner);
        appointmentsReminderLanguageSpinner = (NataLanguageSpinner) findViewById(R.id.settings_appointments_reminder_language_spinner);
        appointmentsReminderConfigLayout = (LinearLayout) findViewById(R.id.appointments_reminder_config_layout);
        appointmentsReminderAddConfirmArrivalCheckBox = (CheckBox) findViewById(R.id.settings_appointments_reminder_confirm_arrival_check_box);
        appointmentsReminderSmsAutoEnableLayout = (LinearLayout) findViewById(R.id.settings_appointments_reminder_sms_auto_enable_layout);
        appointmentsReminderSmsAutoEnableCheckBox = (CheckBox) findViewById(R.id.settings_appointments_reminder_sms_auto_enable_check_box);
        appointmentsReminderSmsAutoSenderLayout = (LinearLayout) findViewById(R.id.settings_appointments_reminder_sms_auto_sender_layout);
        appointmentsReminderSmsAutoSenderTextView = (TextView) findViewById(R.id.settings_appointments_reminder_sms_auto_sender_text_view);

        appointmentsNotificationCheckBox = (CheckBox) findViewById(R.id.settings_appointments_notification_check_box);
        appointmentsNotificationConfigLayout = (LinearLayout) findViewById(R.id.settings_appointments_notification_config_layout);
        appointmentsNotificationMinutesBeforeSpinner = (Spinner) findViewById(R.id.settings_appointments_notification_minutes_before_spinner);
        appointmentsNotificationMinutesBeforeAllDaySpinner = (Spinner) findViewById(R.id.settings_appointments_notification_minutes_before_all_day_spinner);
        appointmentsNotificationDefaultCheckBox = (CheckBox) findViewById(R.id.settings_appointments_notification_default_check_box);

        birthdayReminderCheckBox = (CheckBox) findViewById(R.id.settings_birthday_reminder_check_box);
        birthdayReminderTimeTextView = (TextView) findViewById(R.id.settings_birthday_reminder_time_text_view);
        birthdayReminderEditText = (EditText) findViewById(R.id.birthday_reminder_edit_text);
        birthdayReminderConfigLayout = (LinearLayout) findViewById(R.id.birthday_reminder_config_layout);

        hairColorSupportCheckBox = (CheckBox) findViewById(R.id.settings_hair_color_support_check_box);
        Button addCompanyButton = (Button) findViewById(R.id.settings_hair_color_add_button);
        Button removeCompanyButton = (Button) findViewById(R.id.settings_hair_color_remove_button);
        ExpandableListView companyListView = (ExpandableListView) findViewById(R.id.settings_hair_color_company_expandable_list_view);

        enableBalanceCheckBox = (CheckBox) findViewById(R.id.settings_enable_balance_check_box);

        autoDeleteAppointmentsCheckBox = (CheckBox) findViewById(R.id.settings_auto_delete_appointments_check_box);
        autoDeleteAppointmentsLabel = (TextView) findViewById(R.id.auto_delete_appointments_label);
        autoDeleteAppointmentsSpinner = (Spinner) findViewById(R.id.settings_auto_delete_appointments_spinner);
        autoDeleteAppointmentsLayout = (LinearLayout) findViewById(R.id.auto_delete_appointments_layout);

        resources = getResources();

        // The cursor is shown only after a tap on the field and hidden again on any editor action,
        // so no caret blinks until the user starts editing.
        companyNameEditText.setOnClickListener(v -> {
            if (v.getId() == companyNameEditText.getId()) {
                companyNameEditText.setCursorVisible(true);
            }
        });

        // Returning false leaves the editor action to the default handling. The keyboard is hidden
        // only for a key event carrying the Enter key code; actions that arrive with a null event
        // just hide the cursor.
        companyNameEditText.setOnEditorActionListener((v, actionId, event) -> {
            companyNameEditText.setCursorVisible(false);
            if (event != null) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    hideKeyboard(this, companyNameEditText);
                }
            }
            return false;
        });

        // Reads NataGeneralParams directly, so it can run before the other widgets are filled.
        // newPassword is still null here, so the stored password alone decides the mask text and
        // the checkbox.
        updatePasswordTextView();

        final NataGeneralParams params = NataGeneralParams.getInstance(this);
        final NataLanguage defaultLanguage = params.getLanguage();
        final NataCurrency defaultCurrency = params.getCurrency();
        final NataDateFormat defaultDateFormat = params.getDateFormat();
        final CalendarFirstDayOfWeek defaultFirstDayOfWeek = params.getFirstDayOfWeek();
        final Integer defaultDashboardDays = params.getDashboardDays();

        params.isSmsCoinsEnable();
        final String smsCoinsAccount = params.getSmsCoinsAccount();

        final boolean defaultSmsReminderEnable = params.isAppointmentsReminderEnable();
        final int defaultSmsReminderDaysBefore = params.getAppointmentsReminderDaysBefore();
        // The reminder time is shown as the string form of the stored value. save() reads it back
        // from the text view and compares it as a string, so any difference in text format from
        // the time picker counts as a change.
        final String defaultSmsReminderTime = String.valueOf(params.getAppointmentsReminderTime());
        final boolean defaultSmsReminderConfirmArrival = params.isAppointmentsReminderConfirmArrival();
        final NataLanguage defaultSmsReminderLanguage = params.getAppointmentsReminderLanguageReal();
        final boolean defaultAppointmentsReminderSmsAutoEnable = params.isAppointmentsReminderSmsAutoEnable();
        final String defaultAppointmentsReminderSmsAutoSender = params.getAppointmentsReminderSmsAutoSender();

        appointmentsReminderSmsAutoEnableCheckBox.setChecked(defaultAppointmentsReminderSmsAutoEnable);
        // With no stored sender, a lookup runs without the chooser dialog and fills the field only
        // when exactly one number is found. If the field is still empty afterwards (no permission,
        // no match, or several matches), the app name is shown instead, and save() will store that
        // text as the sender.
        if ((defaultAppointmentsReminderSmsAutoSender == null) || defaultAppointmentsReminderSmsAutoSender.isEmpty()) {
            findUserPhoneNumber(false);
            if (appointmentsReminderSmsAutoSenderTextView.getText().toString().isEmpty()) {
                appointmentsReminderSmsAutoSenderTextView.setText(R.string.app_name);
            }
        } else {
            setAppointmentsReminderSmsAutoSenderText(defaultAppointmentsReminderSmsAutoSender);
        }

        // Kept in fields rather than locals because save() compares against them after the user
        // has edited the widgets.
        orgNotificationEnabled = params.isNotificationEnable();
        orgNotificationMinutesBefore = params.getNotificationMinutesBefore();

        final int orgNotificationMinutesBeforeAllDay = params.getNotificationMinutesBeforeAllDay();
        final boolean orgNotificationDefaultChecked = params.isNotificationDefaultChecked();

        // The stored all-day minutes value is turned into an enum so it can be shown through
        // getDisplay and compared by identity in save().
        orgNotificationTimeAllDayEnum = NotificationTimeAllDayEnum.parseByVal(orgNotificationMinutesBeforeAllDay);

        final boolean defaultBirthdayReminder = params.isBirthdayReminder();
        final String defaultBirthdayReminderTime = params.getBirthdayReminderTime();
        final String defaultBirthdayGreetings = params.getBirthdayGreetings();
        final boolean hairColorSupport = params.isHairColorSupport();


        Log.i(TAG,"Language:       " + defaultLanguage.toString());
        Log.i(TAG,"Currency:       " + defaultCurrency.toString());
        Log.i(TAG,"dateFormat:     " + defaultDateFormat.getDisplay(resources));
        Log.i(TAG,"firstDayOfWeek: " + defaultFirstDayOfWeek.getDisplay(resources));


        companyNameEditText.setText(params.getCompanyName());
        // The language spinner is set from the enum, but the other spinners are preselected by
        // matching display text. Those display strings must therefore equal the spinner entries
        // under the current resources, because save() parses the selected text back with
        // parseByDisplay.
        languageSpinner.selectLanguage(defaultLanguage);
        selectSpinnerValue(currencySpinner, defaultCurrency.getDisplay(resources));
        selectSpinnerValue(dateFormatSpinner, defaultDateFormat.getDisplay(resources));
        selectSpinnerValue(firstDayOfWeekSpinner, defaultFirstDayOfWeek.getDisplay(resources));
        selectSpinnerValue(dashboardDaysSpinner, String.valueOf(defaultDashboardDays));

        smsCoinsCheckBox.setVisibility(View.GONE); // Do not allow to enable SMS / Reminders
        smsCoinsCheckBox.setChecked(false);
        // The account text is still filled although the box is hidden and unchecked, so save()
        // writes the stored account back unchanged.
        smsCoinsAccountTextView.setText(smsCoinsAccount);

        appointmentsReminderLanguageSpinner.selectLanguage(defaultSmsReminderLanguage);

        appointmentsReminderCheckBox.setChecked(defaultSmsReminderEnable);
        // The numeric spinners hold plain integer text. They are matched here by number plus an
        // empty string, and save() reads them back with Integer.parseInt.
        selectSpinnerValue(appointmentsReminderDaysBeforeSpinner, defaultSmsReminderDaysBefore + "");
        appointmentsReminderTimeTextView.setText(defaultSmsReminderTime);

        appointmentsReminderAddConfirmArrivalCheckBox.setChecked(defaultSmsReminderConfirmArrival);

        appointmentsNotificationCheckBox.setChecked(orgNotificationEnabled);
        selectSpinnerValue(appointmentsNotificationMinutesBeforeSpinner, orgNotificationMinutesBefore + "");
        selectSpinnerValue(appointmentsNotificationMinutesBeforeAllDaySpinner, orgNotificationTimeAllDayEnum.getDisplay(resources));
        appointmentsNotificationDefaultCheckBox.setChecked(orgNotificationDefaultChecked);

        birthdayReminderCheckBox.setChecked(defaultBirthdayReminder);
        birthdayReminderTimeTextView.setText(defaultBirthdayReminderTime);
        birthdayReminderEditText.setText(defaultBirthdayGreetings);

        final boolean calendarSyncEnable = params.isCalendarSyncEnable();
        final String calendarSyncAccountName = params.getCalendarSyncAccountName();
        final String calendarSyncCalendarName = params.getCalendarSyncCalendarName();
        calendarSyncCalendarID = params.getCalendarSyncCalendarID();
        calendarSyncAdditionalIDs = params.getCalendarSyncAdditionalIDs();
        calendarSyncAdditionalNames = params.getCalendarSyncAdditionalNames();
        // Filled before the sync check box is set, so the additional calendar list is ready even
        // when sync is off and its layout is hidden.
        updateSyncCalendarAdditionalIDsTextView(this.calendarSyncAdditionalNames);

        calendarSyncEnableCheckBox.setChecked(calendarSyncEnable);
        calendarSyncAccountNameTextView.setText(calendarSyncAccountName);
        calendarSyncCalendarNameTextView.setText(calendarSyncCalendarName);

        // Order matters. disableSMSControls unchecks and disables both reminder boxes when no SIM
        // is ready, then the toggle calls hide each layout to match its box.
        // toggleVisibilityLayout re-enables every box it touches, so after this sequence the
        // reminder boxes are enabled again but remain unchecked.
        disableSMSControls();
        toggleSMSCoinsControls();
        toggleSMSRemindersControls();
        toggleBirthdaySMSRemindersControls();
        toggleAppointmentNotificationControls();
        enableCalendarSyncControls(true);

        hairColorSupportCheckBox.setChecked(hairColorSupport);
        // The adapter receives the list view and both buttons so it can drive them itself. Its
        // content is written later by saveToDB, called from save().
        hairColorCompanyAdapter = new SettingsHairColorCompanyAdapter(this, companyListView, addCompanyButton, removeCompanyButton);
        companyListView.setAdapter(hairColorCompanyAdapter);
        // Uses the stored flag, which equals the box state set just above.
        enableHairColorControls(hairColorSupport);

        enableBalanceCheckBox.setChecked(params.isEnableBalance());

        autoDeleteAppointmentsCheckBox.setChecked(params.isAutoDeleteAppointments());
        enableAutoDeleteAppointmentsControls(autoDeleteAppointmentsCheckBox.isChecked());
        selectSpinnerValue(autoDeleteAppointmentsSpinner, params.getDeleteAppointmentsDaysAfter() + "");

        // The banner starts hidden; only the onLicenseNotSubscribed callback passes it to
        // initMobileAdBanner.
        adView = findViewById(R.id.adView);
        if (adView != null) {
            adView.setVisibility(View.GONE);
        }
    }

    /**
     * Prefixes the value from NataComponent.getRTLMark(false) before showing the number. save()
     * reads the text view as it is, so that prefix becomes part of the stored sender.
     */
    private void setAppointmentsReminderSmsAutoSenderText(String phoneNumber) {
        phoneNumber = NataComponent.getRTLMark(false) + phoneNumber;
        Log.i(TAG, "ReminderSmsAutoSender Phone Number: [" + phoneNumber + "]");
        appointmentsReminderSmsAutoSenderTextView.setText(phoneNumber);
    }

    /**
     * Re-applies each checkbox-to-layout link whenever the screen returns, for example after the
     * calendar configuration screen or the hint picker. disableSMSControls is not repeated here,
     * so a SIM that becomes ready or unready after onCreate does not change the reminder boxes.
     */
    @Override
    public void onResume() {
        super.onResume();

        toggleSMSRemindersControls();
        toggleBirthdaySMSRemindersControls();
        toggleAppointmentNotificationControls();
        toggleCalendarSyncControls();
        toggleHairColorControls();
        toggleAutoDeleteAppointmentsControls();
    }

    @Override
    public void onLicenseSubscribed() {
        Log.i(TAG, "Subscription Active - OK");
    }

    @Override
    public void onLicenseNotSubscribed() {
        initMobileAdBanner(adView);
    }

    /**
     * Turns semicolon-separated names into one name per line: "Work;Home" becomes "Work\nHome". A
     * null or empty string clears the view. An inner empty segment, as in "a;;b", stays as a blank
     * line, while trailing empty segments are dropped by split.
     */
    private void updateSyncCalendarAdditionalIDsTextView(final String calendarNames) {

        StringBuilder sb = new StringBuilder();
        if ((calendarNames != null) && (calendarNames.length() > 0)) {
            final String[] calendarNamesArray = calendarNames.split(";");
            for (String calendarName : calendarNamesArray) {
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                sb.append(calendarName);
            }
        }

        calendarSyncCalendarAdditionalIDsTextView.setText(sb.toString());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes are left alone; super has already seen them.
        switch (requestCode) {
            case REQUEST_CODE_CALENDAR_SYNC_CONFIGURE:
                // Only a RESULT_OK result replaces the shown and stored calendar selection;
                // cancelling the configuration screen keeps the previous values.
                if (resultCode == RESULT_OK) { // Activity.RESULT_OK

                    final String syncAccountName = data.getStringExtra(INTENT_RESULT_UPDATED_ACCOUNT_NAME_KEY);
                    final String syncCalendarName = data.getStringExtra(INTENT_RESULT_UPDATED_CALENDAR_NAME_KEY);

                    // These three values go to fields rather than widgets and are persisted only
                    // when save() runs.
                    this.calendarSyncCalendarID = data.getStringExtra(INTENT_RESULT_UPDATED_CALENDAR_ID_KEY);
                    this.calendarSyncAdditionalIDs = data.getStringExtra(INTENT_RESULT_UPDATED_ADDITIONAL_IDS_KEY);
                    this.calendarSyncAdditionalNames = data.getStringExtra(INTENT_RESULT_UPDATED_ADDITIONAL_NAMES_KEY);

                    calendarSyncAccountNameTextView.setText(syncAccountName);
                    calendarSyncCalendarNameTextView.setText(syncCalendarName);

                    updateSyncCalendarAdditionalIDsTextView(this.calendarSyncAdditionalNames);
                }

                break;
            case REQUEST_CODE_PHONE_NUMBER:
                // When the hint picker fails or returns no data, the contacts lookup runs with the
                // chooser enabled, so several candidate numbers lead to a selection dialog instead
                // of nothing.
                if (resultCode != RESULT_OK) {
                    Log.w(TAG, "Failed to open Phone Number Selector Dialog. resultCode = " + resultCode);
                    findUserPhoneNumber(true);
                } else {
                    if (data == null) {
                        Log.w(TAG, "Failed to open Phone Number Selector Dialog. data is NULL.");
                        findUserPhoneNumber(true);
                    } else {
                        // The credential id holds the picked phone number; a missing credential
                        // leaves the sender field unchanged.
                        Credential credential = data.getParcelableExtra(Credential.EXTRA_KEY);
                        if (credential != null) {
                            Log.i(TAG, "Phone Number: " + credential.getId());
                            setAppointmentsReminderSmsAutoSenderText(credential.getId());
                        }
                    }
                }
                break;
        }
    }

    /**
     * Builds candidate sender numbers from the user's own accounts. It collects the email from
     * NataDBBackup.getGoogleDriveLoggedInEmail and every device account name, finds contacts
     * carrying those emails, and gathers their phone numbers. One candidate is applied directly,
     * several are offered in a dialog only when chooseFlag is true, and none leaves the field
     * untouched.
     */
    private void findUserPhoneNumber(boolean chooseFlag) {

        // Without both permissions, nothing happens and nothing is requested here, so the sender
        // field keeps whatever text it already had.
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS)) {
            Log.w(TAG,"No Permissions for GET_ACCOUNTS and READ_CONTACTS");
            return;
        }

        // The logged-in email goes first. Account names are added only if not already present, so
        // each email is looked up in contacts once.
        List<String> emailsList = Lists.newArrayList();

        String loggedInEmail = NataDBBackup.getGoogleDriveLoggedInEmail(this);
        if ((loggedInEmail != null) && (!loggedInEmail.isEmpty())) {
            emailsList.add(loggedInEmail);
        }

        // Get Account from AccountManager:
        final AccountManager am = (AccountManager) getSystemService(ACCOUNT_SERVICE);
        if (am != null) {
            Account[] accounts = am.getAccounts();
            for (Account a : accounts) {
                if ((a.name != null) && (a.name.length() > 0) && (!emailsList.contains(a.name))) {
                    emailsList.add(a.name);
                }
            }
        }

        List<String> possibleUserPhonesList = Lists.newArrayList();

        // One country code is used to normalise every number; a null or empty code makes
        // fillPhonesList keep the numbers as stored.
        String countryCode = NataNetworkUtils.getCountryCode(this);
        for (String email : emailsList) {
            findUserPhoneNumberInContacts(countryCode, email, possibleUserPhonesList);
        }

        if (possibleUserPhonesList.size() == 0) {
            return;
        }

        // A single match needs no choice, so it is applied even when chooseFlag is false; this is
        // how onCreate can fill the field silently.
        if (possibleUserPhonesList.size() == 1) {
            String senderPhone = possibleUserPhonesList.get(0);
            setAppointmentsReminderSmsAutoSenderText(senderPhone);
            return;
        }

        if (!chooseFlag) {
            return;
        }

        List<String> phonesList = possibleUserPhonesList;

        // Local ArrayAdapter over the candidate numbers using the phone-number row layout.
        // ArrayAdapter with only a resource id expects that layout to be a TextView, and the click
        // handler below casts each row to TextView.
        class PhoneSelectArrayAdapter extends ArrayAdapter<String> {

            PhoneSelectArrayAdapter(final Context context) {
                super(context, R.layout.layout_select_phone_number, phonesList);
            }
        }

        // The adapter gets a null click listener, so selection is handled by the list's own item
        // click listener set below, which also dismisses the dialog.
        AlertDialog chooseSenderPhoneDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.select)
                .setAdapter(new PhoneSelectArrayAdapter(this), null)
                .setNegativeButton(getString(android.R.string.cancel), null)
                .create();

        chooseSenderPhoneDialog.getListView().setItemsCanFocus(true);
        chooseSenderPhoneDialog.getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // The tapped row's text becomes the sender, passing through
        // setAppointmentsReminderSmsAutoSenderText like every other path.
        chooseSenderPhoneDialog.getListView().setOnItemClickListener((parent, view, position, id) -> {
            TextView tv = (TextView) view;
            String senderPhone = tv.getText().toString();
            setAppointmentsReminderSmsAutoSenderText(senderPhone);
            chooseSenderPhoneDialog.dismiss();
        });

        chooseSenderPhoneDialog.show();
    }

    /**
     * Queries the Email data rows whose address equals the given email and, for each matching row,
     * appends that contact's phone numbers to the shared list. try-with-resources closes the
     * cursor and skips closing when the query returns null.
     */
    private void findUserPhoneNumberInContacts(String countryCode, String email, final List<String> possibleUserPhonesList) {

        ContentResolver contentResolver = getContentResolver();

        // 'data1' holds the email address of the contact
        try (Cursor cursor = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.Email.DATA + " = ?", new String[]{String.valueOf(email)}, null)) {

            // Column indices are looked up for each row. A missing column logs an error and skips
            // that row instead of throwing.
            if ((cursor != null) && (cursor.getCount() > 0)) {
                while (cursor.moveToNext()) {
                    int emailDataColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
                    int contactIdColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID);

                    if ((emailDataColumn >= 0) && (contactIdColumn >= 0)) {
                        String emailData = cursor.getString(emailDataColumn);
                        String contactId = cursor.getString(contactIdColumn);
                        Log.d(TAG, emailData + " - contactId: " + contactId);

                        // A second exact, case-sensitive comparison on top of the query filter;
                        // only rows that pass it contribute phone numbers.
                        if (email.equals(emailData)) {
                            fillPhonesList(countryCode, contentResolver, contactId, possibleUserPhonesList);
                        }
                    } else {
                        Log.e(TAG, "Email Data or ContactID Column NOT Found!!!");
                    }
                }
            }
        }
    }

    /**
     * Appends each non-empty phone number of one contact to the list, normalised with the country
     * code when one is known. The contains check runs after normalisation, so two stored forms
     * that normalise to the same string are added once, in first-seen order.
     */
    private void fillPhonesList(String countryCode, ContentResolver contentResolver, String contactId, List<String> phonesList) {

        try (Cursor phonesCursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{String.valueOf(contactId)}, null)) {

            if ((phonesCursor != null) && (phonesCursor.getCount() > 0)) {
                while (phonesCursor.moveToNext()) {
                    int phoneNumberColumn = phonesCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA);
                    if (phoneNumberColumn >= 0) {
                        String phoneNumber = phonesCursor.getString(phoneNumberColumn);
                        if ((phoneNumber != null) && (!phoneNumber.isEmpty())) {
                            if ((countryCode != null) && (!countryCode.isEmpty())) {
                                phoneNumber = NataPhoneUtil.normalizePhoneNumber(phoneNumber, countryCode);
                            }
                            if (!phonesList.contains(phoneNumber)) {
                                phonesList.add(phoneNumber);
                            }
                        }
                    } else {
                        Log.e(TAG, "Phone Number Column NOT Found!!!");
                    }
                }
            }
        }
    }

    /**
     * When no SIM is ready, the appointment and birthday reminder boxes are unchecked and disabled
     * and their layouts hidden, so save() writes both reminders as off. When a SIM is ready,
     * nothing changes.
     */
    private void disableSMSControls() {
        if (!NataPhoneUtil.isSIMReady(this)) {
            appointmentsReminderConfigLayout.setVisibility(View.GONE);
            appointmentsReminderCheckBox.setChecked(false);
            appointmentsReminderCheckBox.setEnabled(false);

            birthdayReminderConfigLayout.setVisibility(View.GONE);
            birthdayReminderCheckBox.setChecked(false);
            birthdayReminderCheckBox.setEnabled(false);
        }
    }

    /**
     * All three layouts follow the single SMS coins box. onCreate hides and unchecks that box, so
     * the three layouts stay hidden.
     */
    private void toggleSMSCoinsControls() {
        toggleVisibilityLayout(smsCoinsCheckBox, smsCoinsConfigLayout);
        toggleVisibilityLayout(smsCoinsCheckBox, appointmentsReminderSmsAutoEnableLayout);
        toggleVisibilityLayout(smsCoinsCheckBox, appointmentsReminderSmsAutoSenderLayout);
    }

    private void toggleSMSRemindersControls() {
       toggleVisibilityLayout(appointmentsReminderCheckBox, appointmentsReminderConfigLayout);
    }

    private void toggleBirthdaySMSRemindersControls() {
       toggleVisibilityLayout(birthdayReminderCheckBox, birthdayReminderConfigLayout);
    }

    private void toggleAppointmentNotificationControls() {
       toggleVisibilityLayout(appointmentsNotificationCheckBox, appointmentsNotificationConfigLayout);
    }

    /**
     * A pending newPassword takes priority over the stored one, so an empty pending value shows
     * "no password" even while a password is still stored. The checkbox is set from the same
     * result, which reverts the user's tick after a cancelled dialog.
     */
    private void updatePasswordTextView() {
        NataGeneralParams params = NataGeneralParams.getInstance(this);

        String password = (newPassword != null) ? newPassword : params.getUserPassword();
        if ((password != null) && (password.length() > 0)) {
            // The real password is never shown; any non-empty password gets the same fixed mask.
            passwordTextView.setText("***************");
            enablePasswordCheckBox.setChecked(true);
        } else {
            passwordTextView.setText(resources.getString(R.string.settings_no_password));
            enablePasswordCheckBox.setChecked(false);
        }
    }

    /**
     * Two-field password dialog. OK keeps the dialog open with an error when the first field is
     * empty or the two fields differ; otherwise it only records newPassword. Nothing is persisted
     * until save().
     */
    private void setPassword() {
        new NataEnterTextDialog.Builder(this)
                .withTitle(R.string.settings_set_password)
                .withCanceledOnTouchOutside(false)
                .withHint(R.string.settings_new_password)
                .withHint2(R.string.settings_confirm_password)
                .withInput2()
                .withInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT)
                .withInputType2(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT)
                .withNegativeButton(R.string.cancel, (dialog1, input, input2) -> {
                    // Cancel and Back re-sync the checkbox from the password state, unticking it
                    // if no password exists.
                    updatePasswordTextView();
                    dialog1.dismiss();
                })
                .withPositiveButton2(R.string.ok, (dlg, input, input2, input3) -> {
                    // The second and third input arguments are the two fields compared; the first
                    // is not read here.
                    String password = input2.getText().toString();
                    String password2 = input3.getText().toString();

                    if (password.length() == 0) {
                        dlg.showErrorMessage(R.string.settings_empty_password);
                        return;
                    }

                    if (!password.equals(password2)) {
                        dlg.showErrorMessage(R.string.settings_confirm_password_not_equal);
                        return;
                    }

                    // Save New Password:
                    newPassword = password;
                    updatePasswordTextView();
                    dlg.dismiss();
                })
                .withOnKeyListener((dialog1, keyCode, event) -> {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        updatePasswordTextView();
                        dialog1.dismiss();
                        return true;
                    }
                    return false;
                })
                .create()
                .show();
    }

    /**
     * The checkbox has already flipped when this runs, so isChecked is the requested state:
     * checked asks to add a password, unchecked asks to remove it. Each way out of the
     * confirmation dialogs ends in updatePasswordTextView, which sets the box back to the actual
     * password state if the user declines or backs out.
     */
    public void onEnableLoginClicked(View view) {
        if (((CheckBox) view).isChecked()) {
            final DialogInterface.OnClickListener setPasswordOnClickListener = (dialog, which) -> {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        setPassword();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        updatePasswordTextView();
                        break;
                }
            };

            // Back dismisses the dialog and re-syncs the box. The listener returns true for every
            // key, so other keys are consumed as well.
            final DialogInterface.OnKeyListener setPasswordDialogOnKeyListener = (dialog, keyCode, event) -> {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    updatePasswordTextView();
                }
                return true; // ignore
            };

            String questionText = resources.getString(R.string.settings_add_password_sure);
            String yesButtonText = resources.getString(R.string.yes);
            String noButtonText = resources.getString(R.string.no);

            AlertDialog.Builder builderSetPassword = new AlertDialog.Builder(this);
            builderSetPassword
                    .setMessage(questionText)
                    .setPositiveButton(yesButtonText, setPasswordOnClickListener)
                    .setNegativeButton(noButtonText, setPasswordOnClickListener)
                    .setOnKeyListener(setPasswordDialogOnKeyListener);

            AlertDialog dlgSetPassword = builderSetPassword.create();
            dlgSetPassword.setCanceledOnTouchOutside(false);
            dlgSetPassword.show();

        } else { // Remove Password:

            final DialogInterface.OnClickListener removePasswordOnClickListener = (dialog, which) -> {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        // An empty string marks removal; save() passes it to setNewUserPassword
                        // and requests a restart.
                        newPassword = "";
                        updatePasswordTextView();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        updatePasswordTextView();
                        break;
                }
            };

            final DialogInterface.OnKeyListener removePasswordDialogOnKeyListener = (dialog, keyCode, event) -> {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    updatePasswordTextView();
                }
                return true; // ignore
            };

            String questionText = resources.getString(R.string.settings_remove_password_sure);
            String yesButtonText = resources.getString(R.string.yes);
            String noButtonText = resources.getString(R.string.no);

            AlertDialog.Builder builderRemovePassword = new AlertDialog.Builder(this);
            builderRemovePassword
                    .setMessage(questionText)
                    .setPositiveButton(yesButtonText, removePasswordOnClickListener)
                    .setNegativeButton(noButtonText, removePasswordOnClickListener)
                    .setOnKeyListener(removePasswordDialogOnKeyListener);

            AlertDialog dlgRemovePassword = builderRemovePassword.create();
            dlgRemovePassword.setCanceledOnTouchOutside(false);
            dlgRemovePassword.show();
        }
    }

    public void onAutoDeleteAppointmentsClicked(View view) {
        toggleAutoDeleteAppointmentsControls();
    }

    /**
     * Shows and enables the days-after spinner and its label only while auto-delete is on; hidden
     * controls are also disabled.
     */
    private void enableAutoDeleteAppointmentsControls(boolean flag) {
        if (flag) {
            autoDeleteAppointmentsLayout.setVisibility(View.VISIBLE);
            autoDeleteAppointmentsSpinner.setEnabled(true);
            autoDeleteAppointmentsLabel.setEnabled(true);
        } else {
            autoDeleteAppointmentsLayout.setVisibility(View.GONE);
            autoDeleteAppointmentsSpinner.setEnabled(false);
            autoDeleteAppointmentsLabel.setEnabled(false);
        }
    }

    private void toggleAutoDeleteAppointmentsControls() {
        boolean flag = autoDeleteAppointmentsCheckBox.isChecked();
        enableAutoDeleteAppointmentsControls(flag);
    }

    public void onEnableSMSReminderClicked(View view) {
        toggleSMSRemindersControls();
    }

    /**
     * Shared helper for the reminder, birthday, notification and SMS coins sections. It always
     * re-enables the box and shows the layout only while the box is checked.
     */
    private void toggleVisibilityLayout(CheckBox checkBox, ViewGroup layout) {
        checkBox.setEnabled(true);
        layout.setVisibility(checkBox.isChecked() ? View.VISIBLE : View.GONE);
    }

    public void onEnableBirthdaySMSReminderClicked(View view) {
        toggleBirthdaySMSRemindersControls();
    }

    public void onEnableAppointmentNotificationClicked(View view) {
        toggleAppointmentNotificationControls();
    }

    public void onHairColorSupportClicked(View view) {
        toggleHairColorControls();
    }

    /**
     * Shows or hides the company layout and its heading together, then invalidates the parent
     * section so it redraws.
     */
    private void enableHairColorControls(boolean flag) {
        Log.i(TAG, "Hair Color Support: " + flag);

        LinearLayout companyLayout =  findViewById(R.id.settings_hair_color_company_layout);

        TextView companyTextView = (TextView) findViewById(R.id.settings_hair_color_company_and_product_line);

        int companyLayoutVisibility = flag ? View.VISIBLE : View.GONE;
        int companyTextVisibility = flag ? View.VISIBLE : View.GONE;

        companyLayout.setVisibility(companyLayoutVisibility);
        companyTextView.setVisibility(companyTextVisibility);
        View parentView = findViewById(R.id.settings_hair_color_layout);
        parentView.invalidate();
    }

    private void toggleHairColorControls() {
        boolean flag = hairColorSupportCheckBox.isChecked();
        enableHairColorControls(flag);
    }

    /**
     * Adds a product line when the adapter reports a company selected, otherwise adds a company;
     * the label and title are chosen the same way. No selected company, or a duplicate (the
     * adapter returns false), keeps the dialog open with an error. Success refreshes the list and
     * closes the dialog.
     */
    public void onAddCompanyClick(View view) {
        final boolean flag = hairColorCompanyAdapter.isCompanySelected();
        final String type = flag ?
                resources.getString(R.string.settings_hair_color_product_line) : resources.getString(R.string.settings_hair_color_company);
        final int title = flag ? R.string.settings_hair_color_add_product_line : R.string.settings_hair_color_add_company;

        new NataEnterTextDialog.Builder(this)
                .withTitle(title)
                .withCanceledOnTouchOutside(false)
                .withOkAsPositiveButton((dialog, button, input) -> {
                    String companyName = input.getText().toString();
                    if (companyName.length() == 0) {
                        showErrorMessage(R.string.settings_hair_color_empty_item, type);
                        return;
                    }
                    // The selected company is read when OK is pressed, not when the dialog opened.
                    if (flag) {
                        String selectedCompany = hairColorCompanyAdapter.getSelectedItemText();
                        if (selectedCompany == null) {
                            dialog.showErrorMessage(R.string.settings_hair_color_empty_item, type);
                            return;
                        }
                        if (!hairColorCompanyAdapter.addProductLine(selectedCompany, companyName)) {
                            dialog.showErrorMessage(R.string.settings_hair_color_product_line_already_exist, companyName);
                            return;
                        }
                    } else {
                        if (!hairColorCompanyAdapter.addCompany(companyName)) {
                            dialog.showErrorMessage(R.string.settings_hair_color_company_already_exist, companyName);
                            return;
                        }
                    }
                    hairColorCompanyAdapter.notifyDataSetChanged();
                    dialog.dismiss();
                })
                .withCancelAsNegativeButton()
                .create()
                .show();
    }

    /**
     * Removes the selected company or product line after a yes/no confirmation. flag and value are
     * captured when the button is pressed, so the item removed is the one named in the message.
     */
    public void onDeleteCompanyClick(View view) {
        final boolean flag = hairColorCompanyAdapter.isCompanySelected();
        final String value = hairColorCompanyAdapter.getSelectedItemText();

        final String removeTitle = flag ?
                resources.getString(R.string.settings_hair_color_remove_company) : resources.getString(R.string.settings_hair_color_remove_product_line);

        final DialogInterface.OnClickListener removeListener =
                (dialog, button) -> {
                    if (button == DialogInterface.BUTTON_POSITIVE) {
                        if (flag) {
                            hairColorCompanyAdapter.removeCompany(value);
                        } else {
                            hairColorCompanyAdapter.removeProductLine(value);
                        }
                        hairColorCompanyAdapter.notifyDataSetChanged();
                    }
                };

        final DialogInterface.OnKeyListener removeDialogListener = (dialog, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                dialog.dismiss();
                updatePasswordTextView();
            }
            return true; // ignore
        };

        // The selected item text fills the format placeholder of the confirmation message.
        String questionText = String.format(resources.getString(R.string.settings_hair_color_remove_item_sure), value);
        String yesButtonText = resources.getString(R.string.yes);
        String noButtonText = resources.getString(R.string.no);

        AlertDialog.Builder builderRemoveCompany = new AlertDialog.Builder(this);
        builderRemoveCompany
                .setTitle(removeTitle)
                .setMessage(questionText)
                .setPositiveButton(yesButtonText, removeListener)
                .setNegativeButton(noButtonText, removeListener)
                .setOnKeyListener(removeDialogListener);

        AlertDialog dlgRemoveCompany = builderRemoveCompany.create();
        dlgRemoveCompany.setCanceledOnTouchOutside(false);
        dlgRemoveCompany.show();
    }

    /**
     * The picker fragment writes the chosen time into the appointment reminder text view, which
     * save() reads back. The resource string is passed as the fragment tag.
     */
    public void onReminderTimeClick(View view) {
        NataTimePickerFragment newFragment = new NataTimePickerFragment();
        newFragment.setTextView(appointmentsReminderTimeTextView);
        newFragment.show(this.getFragmentManager(), resources.getString(R.string.settings_appointments_reminder_time));
    }

    /**
     * Same as the appointment picker, but it writes into the birthday reminder time view.
     */
    public void onBirthdayReminderTimeClick(View view) {
        NataTimePickerFragment newFragment = new NataTimePickerFragment();
        newFragment.setTextView(birthdayReminderTimeTextView);
        newFragment.show(this.getFragmentManager(), resources.getString(R.string.settings_birthday_reminder_time));
    }

    /**
     * Always enables the box, and shows and enables the account, calendar and configure controls
     * only while sync is checked.
     */
    private void toggleCalendarSyncControls() {
        calendarSyncEnableCheckBox.setEnabled(true);
        if (calendarSyncEnableCheckBox.isChecked()) {
            calendarSyncConfigLayout.setVisibility(View.VISIBLE);
            calendarSyncAccountNameLabel.setEnabled(true);
            calendarSyncAccountNameTextView.setEnabled(true);
            calendarSyncCalendarNameLabel.setEnabled(true);
            calendarSyncCalendarNameTextView.setEnabled(true);
            calendarSyncConfigure.setEnabled(true);
        } else {
            calendarSyncConfigLayout.setVisibility(View.GONE);
            calendarSyncAccountNameLabel.setEnabled(false);
            calendarSyncAccountNameTextView.setEnabled(false);
            calendarSyncCalendarNameLabel.setEnabled(false);
            calendarSyncCalendarNameTextView.setEnabled(false);
            calendarSyncConfigure.setEnabled(false);
        }
    }

    /**
     * Forces sync off by unchecking and disabling the box, unlike toggleCalendarSyncControls,
     * which always leaves the box enabled.
     */
    private void disableCalendarSyncControls() {
        calendarSyncEnableCheckBox.setChecked(false);
        calendarSyncEnableCheckBox.setEnabled(false);
        calendarSyncAccountNameLabel.setEnabled(false);
        calendarSyncAccountNameTextView.setEnabled(false);
        calendarSyncCalendarNameLabel.setEnabled(false);
        calendarSyncCalendarNameTextView.setEnabled(false);
        calendarSyncConfigure.setEnabled(false);
        calendarSyncConfigLayout.setVisibility(View.GONE);
    }

    /**
     * Both callers in this class pass true, which routes to toggleCalendarSyncControls.
     */
    private void enableCalendarSyncControls(boolean flag) {
        if (!flag) {
            disableCalendarSyncControls();
        } else {
            toggleCalendarSyncControls();
        }
    }

    public void onEnableCalendarSyncClicked(View view) {
        enableCalendarSyncControls(true);
    }

    /**
     * Passes the current selection under the same keys the result uses, so the configuration
     * screen starts from it. The names come from the text views and the IDs from fields.
     */
    public void onCalendarSyncConfigureClick(View view) {

        Intent intent = new Intent(this, GoogleCalendarSyncConfigActivity.class);
        intent.putExtra(INTENT_RESULT_UPDATED_ACCOUNT_NAME_KEY, this.calendarSyncAccountNameTextView.getText());
        intent.putExtra(INTENT_RESULT_UPDATED_CALENDAR_NAME_KEY, this.calendarSyncCalendarNameTextView.getText());
        intent.putExtra(INTENT_RESULT_UPDATED_CALENDAR_ID_KEY, this.calendarSyncCalendarID);
        intent.putExtra(INTENT_RESULT_UPDATED_ADDITIONAL_IDS_KEY, this.calendarSyncAdditionalIDs);
        intent.putExtra(INTENT_RESULT_UPDATED_ADDITIONAL_NAMES_KEY, this.calendarSyncAdditionalNames);
        startActivityForResult(intent, REQUEST_CODE_CALENDAR_SYNC_CONFIGURE);
    }

    /**
     * Returns the stored additional calendar IDs that are no longer in the current selection.
     * Example: stored "a;b;c" and current "b" give [a, c]. If the current string is null or empty,
     * every stored ID is returned; if nothing is stored, the result is empty.
     */
    private List<String> getRemovedAdditionalCalendarsList() {

        final NataGeneralParams params = NataGeneralParams.getInstance(this);

        String orgAdditionalIDsTemp = params.getCalendarSyncAdditionalIDs();
        if ((orgAdditionalIDsTemp == null) || (orgAdditionalIDsTemp.isEmpty())) {
            return Collections.emptyList();
        }

        List<String> orgIDsList = new ArrayList<>(
                Arrays.asList(orgAdditionalIDsTemp.split(";")));

        if ((this.calendarSyncAdditionalIDs != null) && (!this.calendarSyncAdditionalIDs.isEmpty())) {

            List<String> currentIDsList =
                    new ArrayList<>(Arrays.asList(this.calendarSyncAdditionalIDs.split(";")));

            // The loop iterates over a copy because removing from the list being iterated would
            // throw ConcurrentModificationException.
            List<String> orgIDsList2 = new ArrayList<>(orgIDsList);

            for (String orgID : orgIDsList2) {
                if (currentIDsList.contains(orgID)) {
                    // remove(Object) removes by value, not by position.
                    orgIDsList.remove(orgID);
                }
            }
        }

        if (orgIDsList.size() > 0) {
            return orgIDsList;
        }

        return Collections.emptyList();
    }

    /**
     * Save entry point. When additional calendars were removed, the user chooses first: Yes saves
     * and then deletes appointments from those calendars, No only saves, and Cancel does nothing.
     * That branch returns at once, so the SMS account check, reminder rebuilding and finish or
     * restart below do not run on it.
     */
    public void onSaveClick(View view) {

        final List<String> removedAdditionalCalendarsList = getRemovedAdditionalCalendarsList();
        if (!removedAdditionalCalendarsList.isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.settings_calendar_sync_remove_events);
            builder.setPositiveButton(R.string.yes, (dialogInterface, which) -> {
                save();
                // save() runs first, so the new calendar settings are stored before appointments
                // from the removed IDs are deleted.
                nataDB.appointmentsDeleteFromAdditional(this, removedAdditionalCalendarsList);
            });
            builder.setNegativeButton(R.string.no, (dialogInterface, which) -> save());
            builder.setNeutralButton(R.string.cancel, (dialogInterface, which) -> {});
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            return;
        }

        // With SMS coins on, an empty account blocks saving and shows an error built from the Save
        // title and the account label.
        if (smsCoinsCheckBox.isChecked()) {
            String accountNameStr = smsCoinsAccountTextView.getText().toString();
            if (accountNameStr.isEmpty()) {
                showErrorMessage(getString(R.string.save), R.string.settings_hair_color_empty_item, getString(R.string.settings_sms_coins_account));
                return;
            }
        }

        // save() writes every setting synchronously; the returned SaveResult tells which reminder
        // sets need rebuilding.
        final SaveResult result = save();
        if (result.isAutoSmsReminderChanged() || result.isBirthdayChanged()) {
            final Context context = this;
            // Reminder rebuilding runs on a plain background thread, started before finish or
            // restart, so the screen does not wait for it. For appointments, an on/off change adds
            // or removes all reminders, and otherwise a days-before or time change updates them.
            // Birthdays follow the same pattern, with a greeting or time change triggering an
            // update.
            new Thread(() -> {
                final ReminderManager reminderManager = ReminderManager.getInstance(context);
                if (result.isAutoSmsReminderChanged()) {
                    if (result.isAutoSmsReminderStatusChanged()) {
                        if (result.isAutoSmsReminderEnabled()) {
                            reminderManager.addAllAppointmentReminders(context);
                        } else {
                            if (result.isAutoSmsReminderDisabled()){
                                reminderManager.removeAllAppointmentReminders(context);
                            }
                        }
                    } else if (result.isSmsReminderTimeChanged()) {
                        reminderManager.updateAllAppointmentReminders(context);
                    }
                }
                if (result.isBirthdayChanged()) {
                    if (result.isBirthdayStatusChanged()) {
                        if (result.isBirthdayReminderEnabled()) {
                            reminderManager.addAllBirthday(context);
                        } else {
                            if (result.isBirthdayReminderDisabled()){
                                reminderManager.removeAllBirthday(context);
                            }
                        }
                    } else if (result.isBirthdayGreetingsChanged()) {
                        reminderManager.updateAllBirthday(context);
                    }
                }
            }).start();
        }

        // A restart follows a change of language, password, SMS coins or balance; otherwise the
        // screen simply closes.
        if (result.isNeedToRestart()) {
           NataGeneralUtil.restart(this);
        } else {
            finish();
        }
    }



    /**
     * Reads every widget, compares the values that drive alarms or restarts with the stored ones,
     * then writes all values to NataGeneralParams. The comparisons must run before the setters
     * below, because they read the old values through the same params instance.
     */
    private SaveResult save() {

        String company = companyNameEditText.getText().toString();

        NataLanguage selectedLanguage = languageSpinner.getSelectedLanguage();
        String selectedCurrencyDisplay = currencySpinner.getSelectedItem().toString();
        String selectedDateFormatDisplay = dateFormatSpinner.getSelectedItem().toString();
        String firstDayOfWeekDisplay = firstDayOfWeekSpinner.getSelectedItem().toString();


        // Integer.parseInt on spinner text: the spinner entries must be plain integers, or this
        // throws NumberFormatException.
        int dashboardDays =  Integer.parseInt(dashboardDaysSpinner.getSelectedItem().toString());

        boolean calendarSyncEnable = calendarSyncEnableCheckBox.isChecked();
        String calendarSyncAccountName = calendarSyncAccountNameTextView.getText().toString();
        String calendarSyncCalendarName =  calendarSyncCalendarNameTextView.getText().toString();

        boolean smsCoinsEnable = smsCoinsCheckBox.isChecked();
        String smsCoinsAccount = smsCoinsAccountTextView.getText().toString();

        boolean smsReminderEnable = appointmentsReminderCheckBox.isChecked();
        String appointmentsReminderDaysBeforeStr = appointmentsReminderDaysBeforeSpinner.getSelectedItem().toString();
        int appointmentsReminderDaysBefore = Integer.parseInt(appointmentsReminderDaysBeforeStr);
        String appointmentsReminderTime = appointmentsReminderTimeTextView.getText().toString();
        NataLanguage appointmentsReminderLanguage = appointmentsReminderLanguageSpinner.getSelectedLanguage();
        boolean appointmentsReminderConfirmArrival = appointmentsReminderAddConfirmArrivalCheckBox.isChecked();
        boolean appointmentsReminderSmsAutoEnable = appointmentsReminderSmsAutoEnableCheckBox.isChecked();
        String appointmentsReminderSmsAutoSender = this.appointmentsReminderSmsAutoSenderTextView.getText().toString();

        boolean notificationEnable = appointmentsNotificationCheckBox.isChecked();
        int notificationMinutesBefore = Integer.parseInt(appointmentsNotificationMinutesBeforeSpinner.getSelectedItem().toString());
        String notificationMinutesBeforeAllDayDisplay = appointmentsNotificationMinutesBeforeAllDaySpinner.getSelectedItem().toString();
        boolean notificationDefaultChecked = appointmentsNotificationDefaultCheckBox.isChecked();

        boolean birthdayReminder = birthdayReminderCheckBox.isChecked();
        String birthdayReminderTime = birthdayReminderTimeTextView.getText().toString();
        String birthdayGreetings = birthdayReminderEditText.getText().toString();

        boolean hairColorSupport = hairColorSupportCheckBox.isChecked();
        boolean enableBalance = enableBalanceCheckBox.isChecked();
        boolean autoDeleteAppointments = autoDeleteAppointmentsCheckBox.isChecked();
        int deleteAppointmentsDaysAfter = Integer.parseInt(autoDeleteAppointmentsSpinner.getSelectedItem().toString());

        Log.i(TAG,"Language (UI): " + selectedLanguage.getDisplay(resources));
        Log.i(TAG,"Currency (UI): " + selectedCurrencyDisplay);

        // Display text is parsed back into values, so the spinner entries and the getDisplay
        // strings must come from the same resources.
        NataCurrency newCurrency = NataCurrency.parseByDisplay(resources, selectedCurrencyDisplay);
        NataDateFormat newDateFormat = NataDateFormat.parseByDisplay(resources, selectedDateFormatDisplay);
        CalendarFirstDayOfWeek newFirstDayOfWeek = CalendarFirstDayOfWeek.parseByDisplay(resources, firstDayOfWeekDisplay);

        Log.i(TAG,"Language (VAL)  : " + selectedLanguage.getValue());
        Log.i(TAG,"Currency (VAL)  : " + newCurrency.getValue());
        Log.i(TAG,"dateFormat (VAL): " + newDateFormat.getDbValue());
        Log.i(TAG,"firstDayOfWeek (VAL): " + newFirstDayOfWeek.getDbValue());

        Log.i(TAG, "SMS Reminder: " + smsReminderEnable + ", Days Before: " + appointmentsReminderDaysBeforeStr + ", Time: " + appointmentsReminderTime);

        NotificationTimeAllDayEnum newAllDay = NotificationTimeAllDayEnum.parseByDisplay(resources, notificationMinutesBeforeAllDayDisplay);

        final NataGeneralParams params = NataGeneralParams.getInstance(this);

        // A language change is detected by identity and starts the result with a restart request.
        final SaveResult result = new SaveResult(params.getLanguage() != selectedLanguage);

        if (newPassword != null) { // Password is Changed:
            params.setNewUserPassword(newPassword);
            result.setNeedToRestart();
            // Reset so that a second save from the same screen does not store the password again.
            newPassword = null; // Reset
        }

        if (params.isSmsCoinsEnable() != smsCoinsEnable) {
            result.setNeedToRestart();
        }

        // Appointment reminders count as active only when both the reminder box and SMS coins are
        // on. Example: stored reminder on with coins on (active) and new reminder on with coins
        // off (inactive) gives setSmsReminderDisabled.
        boolean orgSystemSmsReminderEnable = params.isAppointmentsReminderEnable() && params.isSmsCoinsEnable();
        boolean newSystemSmsReminderEnable = smsReminderEnable && smsCoinsEnable;
        if (orgSystemSmsReminderEnable != newSystemSmsReminderEnable) {
            if (newSystemSmsReminderEnable) {
                result.setSmsReminderEnabled();
            } else {
                result.setSmsReminderDisabled();
            }
        }

        // A change in days-before and a change in the time text both mark the reminder time as
        // changed.
        if (params.getAppointmentsReminderDaysBefore() != appointmentsReminderDaysBefore) {
            result.setSmsReminderTimeChanged();
        }

        if (!appointmentsReminderTimeTextView.getText().toString().equals(params.getAppointmentsReminderTime())) {
            result.setSmsReminderTimeChanged();
        }

        // Same rule as for appointment reminders: birthday reminders count as active only with SMS
        // coins on.
        boolean orgReminderBirthday = params.isBirthdayReminder() && params.isSmsCoinsEnable();
        boolean newReminderBirthday = birthdayReminder && smsCoinsEnable;
        if (orgReminderBirthday != newReminderBirthday) {
            if (newReminderBirthday) {
                result.setBirthdayReminderEnabled();
            } else {
                result.setBirthdayReminderDisabled();
            }
        }

        // A changed birthday time is reported through the greetings flag, so onSaveClick updates
        // birthdays for a time change as well as for a text change.
        if (!birthdayReminderTimeTextView.getText().toString().equals(params.getBirthdayReminderTime())) {
            result.setBirthdayGreetingsChanged();
        }

        if (!params.getBirthdayReminderTime().equals(birthdayReminderTime)) {
            result.setBirthdayGreetingsChanged();
        }

        if (!params.getBirthdayGreetings().equals(birthdayGreetings)) {
            result.setBirthdayGreetingsChanged();
        }

        // From here on the new values are written, and the old stored values can no longer be read
        // through params.
        params.setDashboardDays(dashboardDays);

        params.setSmsCoinsEnable(smsCoinsEnable);
        params.setSmsCoinsAccount(smsCoinsAccount);
        params.setAppointmentsReminderEnable(smsReminderEnable);
        params.setAppointmentsReminderDaysBefore(appointmentsReminderDaysBefore);
        params.setAppointmentsReminderTime(appointmentsReminderTime);
        params.setAppointmentsReminderLanguage(appointmentsReminderLanguage);
        params.setAppointmentsReminderConfirmArrival(appointmentsReminderConfirmArrival);
        params.setAppointmentsReminderSmsAutoEnable(appointmentsReminderSmsAutoEnable);
        params.setAppointmentsReminderSmsAutoSender(appointmentsReminderSmsAutoSender);

        params.setNotificationEnable(notificationEnable);
        params.setNotificationMinutesBefore(notificationMinutesBefore);
        params.setNotificationMinutesBeforeAllDay(newAllDay.getVal());
        params.setNotificationDefaultChecked(notificationDefaultChecked);

        params.setBirthdayReminder(birthdayReminder);
        params.setBirthdayReminderTime(birthdayReminderTime);
        params.setBirthdayGreetings(birthdayGreetings);

        params.setCalendarSyncEnable(calendarSyncEnable);
        params.setCalendarSyncAccountName(calendarSyncAccountName);
        params.setCalendarSyncCalendarName(calendarSyncCalendarName);
        params.setCalendarSyncCalendarID(calendarSyncCalendarID);
        params.setCalendarSyncAdditionalIDs(calendarSyncAdditionalIDs);
        params.setCalendarSyncAdditionalNames(calendarSyncAdditionalNames);

        params.setHairColorSupport(hairColorSupport);
        // Compared before the setter, because a balance change requires a restart.
        if (params.isEnableBalance() != enableBalance) {
            result.setNeedToRestart();
        }
        params.setEnableBalance(enableBalance);

        params.setAutoDeleteAppointments(autoDeleteAppointments);
        params.setDeleteAppointmentsDaysAfter(deleteAppointmentsDaysAfter);

        // Alarms are re-armed on every save, whether or not their settings changed.
        handleBroadcastReceiverSMSReminder(this, smsReminderEnable, smsCoinsEnable, appointmentsReminderTime);
        handleBroadcastReceiverBirthdayReminder(this, birthdayReminder, birthdayReminderTime, birthdayGreetings);
        handleBroadcastReceiverDeleteAppointments(this, autoDeleteAppointments, deleteAppointmentsDaysAfter);
        handleBroadcastReceiverSyncCalendar(this, calendarSyncEnable);

        // Compares with the values captured in onCreate; the default-checked flag is not part of
        // this test. Any change reschedules all notifications and re-adds all appointment
        // reminders.
        boolean notificationChanged = ((orgNotificationEnabled != notificationEnable) ||
                (orgNotificationMinutesBefore != notificationMinutesBefore) ||
                (orgNotificationTimeAllDayEnum != newAllDay));

        if (notificationChanged) {
            AppointmentNotificationManager.getInstance().scheduleAllNotifications(this, notificationEnable);
            ReminderManager.getInstance(this).addAllAppointmentReminders(this);
        }

        // Company, language, currency, date format and first day of week are passed together in
        // one call near the end.
        params.setSettingsAndSave(company, selectedLanguage, newCurrency, newDateFormat, newFirstDayOfWeek);

        // The companies and product lines edited through the adapter are written here, whatever
        // the hair color support box says.
        hairColorCompanyAdapter.saveToDB();



        // Analytics events are sent after everything is stored: one with the first-day-of-week
        // value, plus one for each feature in its reported state.
        NataAnalytics.sendEvent(this, "Settings", "First Day of Week " + newFirstDayOfWeek.getDbValue());

        if (notificationEnable) {
            NataAnalytics.sendEvent(this, "Settings", "Appointments Notification Enabled");
        }

        if (smsReminderEnable) {
            NataAnalytics.sendEvent(this, "Settings", "SMS Appointments Reminder Enable");
        }

        if (birthdayReminder) {
            NataAnalytics.sendEvent(this, "Settings", "SMS Birthday Reminder Enable");
        }

        if (calendarSyncEnable) {
            NataAnalytics.sendEvent(this, "Settings", "Calendar Sync Enable");
        }

        if (hairColorSupport) {
            NataAnalytics.sendEvent(this, "Settings", "Hair Color Support");
        }

        if (!enableBalance) {
            NataAnalytics.sendEvent(this, "Settings", "Disable Balance");
        }

        if (autoDeleteAppointments) {
            NataAnalytics.sendEvent(this, "Settings", "Auto Delete Appointments");
        }

        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only the first grant result is checked. When it is not granted, or the array is empty,
        // handling passes to the superclass.
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            Log.d(TAG, "Permission Granted: ");
            for (String permission : permissions) {
                Log.d(TAG, "\t" + permission);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    /**
     * Closes without writing; pending changes such as a new password or a calendar selection are
     * discarded.
     */
    public void onCancelClick(View view) {
        this.finish();
    }


    /**
     * Change flags produced by save(). The boolean fields start false and the setters only ever
     * set them to true, so a raised flag stays raised. needToRestart starts from the language
     * comparison.
     */
    private static final class SaveResult {
        private boolean needToRestart;
        private boolean smsReminderTimeChanged = false;
        private boolean autoSmsReminderEnabled = false;
        private boolean autoSmsReminderDisabled = false;
        private boolean birthdayReminderEnabled = false;
        private boolean birthdayReminderDisabled = false;
        private boolean birthdayGreetingsChanged = false;

        SaveResult(boolean needToRestart) {
            this.needToRestart = needToRestart;
        }

        /**
         * True when reminders were switched on or off or their timing changed. onSaveClick checks
         * the status first and uses the timing flag only when the status did not change.
         */
        boolean isAutoSmsReminderChanged() {
            return isAutoSmsReminderStatusChanged() || isSmsReminderTimeChanged();
        }

        /**
         * Birthday counterpart of the check above; the greetings flag also covers a changed
         * reminder time.
         */
        boolean isBirthdayChanged() {
            return isBirthdayStatusChanged() || birthdayGreetingsChanged;
        }

        boolean isAutoSmsReminderDisabled() {
            return autoSmsReminderDisabled;
        }

        boolean isAutoSmsReminderEnabled() {
            return autoSmsReminderEnabled;
        }

        boolean isAutoSmsReminderStatusChanged() {
            return autoSmsReminderDisabled || autoSmsReminderEnabled;
        }

        boolean isBirthdayGreetingsChanged() {
            return birthdayGreetingsChanged;
        }

        boolean isBirthdayReminderDisabled() {
            return birthdayReminderDisabled;
        }

        boolean isBirthdayReminderEnabled() {
            return birthdayReminderEnabled;
        }

        boolean isBirthdayStatusChanged() {
            return birthdayReminderEnabled || birthdayReminderDisabled;
        }

        boolean isNeedToRestart() {
            return needToRestart;
        }

        boolean isSmsReminderTimeChanged() {
            return smsReminderTimeChanged;
        }

        void setBirthdayGreetingsChanged() {
            this.birthdayGreetingsChanged = true;
        }

        void setBirthdayReminderDisabled() {
            this.birthdayReminderDisabled = true;
        }

        void setBirthdayReminderEnabled() {
            this.birthdayReminderEnabled = true;
        }

        void setNeedToRestart() {
            this.needToRestart = true;
        }

        void setSmsReminderDisabled() {
            this.autoSmsReminderDisabled = true;
        }

        void setSmsReminderEnabled() {
            this.autoSmsReminderEnabled = true;
        }

        void setSmsReminderTimeChanged() {
            this.smsReminderTimeChanged = true;
        }
    }

    /**
     * Re-arms all four alarms and the appointment notifications from stored settings alone,
     * without any widget, so any Context can call it. Unlike save(), it always schedules
     * notifications, not only after a change.
     */
    public static void handleBroadcastReceiver(Context context) {
        NataGeneralParams params = NataGeneralParams.getInstance(context);

        boolean smsReminderEnable = params.isAppointmentsReminderEnable();
        boolean smsCoinsEnable = params.isSmsCoinsEnable();
        String smsReminderTime = params.getAppointmentsReminderTime();

        boolean birthdayReminderEnable = params.isBirthdayReminder();
        String birthdayReminderTime = params.getBirthdayReminderTime();
        String birthdayGreetings = params.getBirthdayGreetings();

        boolean autoDeleteAppointments = params.isAutoDeleteAppointments();
        int deleteAppointmentsDaysAfter = params.getDeleteAppointmentsDaysAfter();

        boolean calendarSyncEnable = params.isCalendarSyncEnable();

        boolean notificationEnable = params.isNotificationEnable();

        handleBroadcastReceiverSMSReminder(context, smsReminderEnable, smsCoinsEnable, smsReminderTime);
        handleBroadcastReceiverBirthdayReminder(context, birthdayReminderEnable, birthdayReminderTime, birthdayGreetings);
        handleBroadcastReceiverDeleteAppointments(context, autoDeleteAppointments, deleteAppointmentsDaysAfter);
        handleBroadcastReceiverSyncCalendar(context, calendarSyncEnable);

        AppointmentNotificationManager.getInstance().scheduleAllNotifications(context, notificationEnable);
    }

    /**
     * Schedules the daily auto-delete broadcast at 02:00 local time. Example: at 01:30 the trigger
     * is today at 02:00; at 09:00 it moves to tomorrow at 02:00. The days-after value travels as
     * an intent extra.
     */
    private static void handleBroadcastReceiverDeleteAppointments(Context context, boolean autoDeleteAppointments, int daysAfter) {
        Log.d(TAG, "handleBroadcastReceiverDeleteAppointments: is Enable: " + autoDeleteAppointments + ", " + daysAfter + " Days After");

        int hourOfDay = 2;
        int minute = 0;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        Calendar cal = Calendar.getInstance();

        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        cal.set(Calendar.MINUTE, minute);

        // Only the hour and minute are set, so seconds and milliseconds keep the current clock
        // values.
        if (System.currentTimeMillis() > cal.getTimeInMillis()) {
            cal.add(Calendar.DAY_OF_MONTH, 1);
            Log.d(TAG, "The trigger is in the past, set for tomorrow:");
            Log.d(TAG, "Setting Trigger Date: " + sdf.format(cal.getTimeInMillis()));
        }

        final Intent deleteAppointmentsIntent = new Intent(context, NataBroadcastReceiver.class);
        deleteAppointmentsIntent.setAction("DELETE_APPOINTMENTS_ACTION");
        deleteAppointmentsIntent.putExtra("DELETE_APPOINTMENTS_DAYS_AFTER", daysAfter);

        // Cancelling uses an intent built the same way, with the same action and receiver class.
        if (!autoDeleteAppointments) {
            NataAlarmManager.cancel(context, deleteAppointmentsIntent);
        } else {
            NataAlarmManager.setInexactRepeatingRtcWakeup(context,deleteAppointmentsIntent, cal.getTimeInMillis(), REPEATING_PERIOD_INTERVAL_DAY_MILLIS);
        }
    }

    /**
     * Daily birthday broadcast at the given HH:mm. An empty or badly formed time returns before
     * anything is scheduled or cancelled, so a previously set alarm stays as it was. The greetings
     * are only logged.
     */
    private static void handleBroadcastReceiverBirthdayReminder(Context context, boolean enable, String reminderTime, String greetings) {
        Log.d(TAG, "handleBroadcastReceiverBirthdayReminder: is Enable: " + enable + ", reminderTime: " + reminderTime + ": " + greetings);

        Calendar cal = getReminderCalendar(reminderTime);
        if (cal == null) {
            return;
        }

        final Intent birthdayIntent = new Intent(context, NataBroadcastReceiver.class);
        birthdayIntent.setAction("BIRTHDAY_REMINDER_ACTION");

        if (!enable) {
            NataAlarmManager.cancel(context, birthdayIntent);
        } else {
            NataAlarmManager.setInexactRepeatingRtcWakeup(context,
                    birthdayIntent, cal.getTimeInMillis(), REPEATING_PERIOD_INTERVAL_DAY_MILLIS);
        }
    }

    /**
     * Daily appointment reminder broadcast. It is cancelled when SMS coins are on, when the time
     * cannot be parsed, or when reminders are off; only otherwise is it scheduled for the next
     * HH:mm.
     */
    private static void handleBroadcastReceiverSMSReminder(Context context, boolean enable, boolean smsCoinsEnable, String reminderTime) {
        Log.d(TAG, "handleBroadcastReceiverSMSReminder: is Enable: " + enable + ", at " + reminderTime + " (smsCoinsEnable: " + smsCoinsEnable + ")");
        final Intent reminderIntent = new Intent(context, NataBroadcastReceiver.class);
        Calendar cal = getReminderCalendar(reminderTime);
        reminderIntent.setAction("NATA_APPOINTMENTS_REMINDER_ACTION");
        if ((smsCoinsEnable) || (cal == null) || (!enable)) {
            NataAlarmManager.cancel(context, reminderIntent);
        } else {
            NataAlarmManager.setInexactRepeatingRtcWakeup(context,
                    reminderIntent,cal.getTimeInMillis(), REPEATING_PERIOD_INTERVAL_DAY_MILLIS);
        }
    }

    /**
     * When enabled, the sync alarm fires first at the current time and then repeats at the
     * interval stored in params; disabling cancels it.
     */
    private static void handleBroadcastReceiverSyncCalendar(Context context, boolean enable) {
        Log.d(TAG, "handleBroadcastReceiverSyncCalendar: is Enable: " + enable);
        final Intent reminderIntent = new Intent(context, NataBroadcastReceiver.class);
        reminderIntent.setAction("GOOGLE_CALENDAR_SYNC_ACTION");
        if (!enable) {
            NataAlarmManager.cancel(context, reminderIntent);
        } else  {
            final NataGeneralParams params = NataGeneralParams.getInstance(context);
            long calendarSyncInterval = params.getCalendarSyncInterval();
            NataAlarmManager.setInexactRepeatingRtcWakeup(context,
                    reminderIntent,System.currentTimeMillis(), calendarSyncInterval);
        }
    }

    /**
     * Parses "HH:mm" into the next time it occurs. Example: at 10:00, "09:30" is already past, so
     * the result is tomorrow at 09:30; at 08:00 it is today. Empty input, or input that does not
     * split into exactly two parts (such as "09:30:00"), returns null. A non-numeric part throws
     * NumberFormatException.
     */
    private static Calendar getReminderCalendar(String reminderTime) {
        if (reminderTime.length() == 0) {
            Log.e(TAG, "reminderTime is Zero Length, Skip ...");
            return null;
        }

        String[] reminderTimeArray = reminderTime.split(":");
        if (reminderTimeArray.length != 2) {
            Log.e(TAG, "reminderTime is Invalid: " + reminderTime + ", Skip ...");
            return null;
        }

        int hourOfDay = Integer.parseInt(reminderTimeArray[0]);
        int minute = Integer.parseInt(reminderTimeArray[1]);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        Calendar cal = Calendar.getInstance();

        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        cal.set(Calendar.MINUTE, minute);

        Log.d(TAG, "Setting Trigger Date: " + sdf.format(cal.getTimeInMillis()));

        if (System.currentTimeMillis() > cal.getTimeInMillis()) {
            cal.add(Calendar.DAY_OF_MONTH, 1);
            Log.d(TAG, "The trigger is in the past, set for tomorrow:");
            Log.d(TAG, "Setting Trigger Date: " + sdf.format(cal.getTimeInMillis()));
        }
        return cal;
    }

    /**
     * Opens the hint picker, limited to phone numbers of Google accounts. The pick comes back in
     * onActivityResult under REQUEST_CODE_PHONE_NUMBER; if the intent cannot be sent, only a log
     * line is written.
     */
    public void onReminderSenderClick(View v) {
        HintRequest hintRequest = new HintRequest.Builder()
                .setPhoneNumberIdentifierSupported(true)
                .setAccountTypes(IdentityProviders.GOOGLE)
                .setEmailAddressIdentifierSupported(false)
                .build();

        CredentialsClient credentialsClient = Credentials.getClient(this, new CredentialsOptions.Builder().forceEnableSaveDialog().build());
        PendingIntent intent = credentialsClient.getHintPickerIntent(hintRequest);
        try {
            /**
             Starts an intent, which would trigger a hint selector dialog.
             */
            startIntentSenderForResult(intent.getIntentSender(), REQUEST_CODE_PHONE_NUMBER, null, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            /**
             Failed to show hint picker.
             */
            Log.e(TAG, "Could not start hint picker Intent", e);
        }
    }

    public void onEnableSMSCoinsClicked(View view) {
        toggleSMSCoinsControls();

    }

    /**
     * Lets the user pick the SMS coins account from the logged-in backup email and the device
     * account names, collected the same way as in findUserPhoneNumber. Without both permissions,
     * nothing is shown.
     */
    public void onSmsCoinsAccountClick(View view) {

        if (!EasyPermissions.hasPermissions(this, Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS)) {
            Log.w(TAG,"No Permissions for GET_ACCOUNTS and READ_CONTACTS");
            return;
        }

        List<String> emailsList = Lists.newArrayList();

        String loggedInEmail = NataDBBackup.getGoogleDriveLoggedInEmail(this);
        if ((loggedInEmail != null) && (!loggedInEmail.isEmpty())) {
            emailsList.add(loggedInEmail);
        }

        // Get Account from AccountManager:
        final AccountManager am = (AccountManager) getSystemService(ACCOUNT_SERVICE);
        if (am != null) {
            Account[] accounts = am.getAccounts();
            for (Account a : accounts) {
                if ((a.name != null) && (a.name.length() > 0) && (!emailsList.contains(a.name))) {
                    emailsList.add(a.name);
                }
            }
        }

        class AccountsSelectArrayAdapter extends ArrayAdapter<String> {

            AccountsSelectArrayAdapter(final Context context) {
                super(context, R.layout.layout_select_phone_number, emailsList);
            }
        }

        // The positive button is labelled Clear and empties the account field. Tapping a row
        // copies its text into the field and dismisses the dialog.
        final AlertDialog sendersDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.select)
                .setAdapter(new AccountsSelectArrayAdapter(this), null)
                .setNegativeButton(getString(android.R.string.cancel), null)
                .setPositiveButton(getString(R.string.clear), (dialog, which) ->
                        smsCoinsAccountTextView.setText(null))
                .create();

        sendersDialog.getListView().setItemsCanFocus(true);
        sendersDialog.getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        sendersDialog.getListView().setOnItemClickListener((parent, itemView, position, id) -> {
            TextView tv = (TextView) itemView;
            smsCoinsAccountTextView.setText(tv.getText());
            sendersDialog.dismiss();
        });

        sendersDialog.show();
     }
}

/*
 * Lets the user pick a Google account, choose a main calendar and additional calendars to sync,
 * and hands the choices back to the launching screen as intent extras. onCreate reads the current
 * account, calendar ID and additional IDs from the incoming extras, wires the spinner and
 * expandable list to their adapters, then either asks for GET_ACCOUNTS or starts loading
 * calendars. Loading and creating calendars run in GoogleCalendarSyncRequestTask subclasses, which
 * get this activity and both adapters and re-enable the controls when they finish. Controls stay
 * disabled while a request or the account picker is pending. OK writes the result extras onto the
 * original intent before finishing.
 */
package com.dordarel.nata.settings.calendarsync;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.util.Lists;
import com.dordarel.nata.R;
import com.dordarel.nata.common.NataEnterTextDialog;
import com.dordarel.nata.common.NataFragmentActivity;
import com.dordarel.nata.common.NataNonScrollExpandableListView;
import com.dordarel.nata.common.NataScreenUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements the EasyPermissions callbacks so that results forwarded from
 * onRequestPermissionsResult reach onPermissionsGranted, onPermissionsDenied and the methods
 * annotated with AfterPermissionGranted.
 */
public class GoogleCalendarSyncConfigActivity extends NataFragmentActivity implements
        EasyPermissions.PermissionCallbacks {

    // Constants related to the calendar sync config activity and it's permissions requests

    private static final String TAG = "CalendarSyncConfig";
    /**
     * Request codes keep the results apart. The picker result is handled in onActivityResult, the
     * task base uses REQUEST_AUTHORIZATION, and the Play Services dialog uses
     * REQUEST_GOOGLE_PLAY_SERVICES. Of the two GET_ACCOUNTS codes, the Select button's request
     * reruns startActivityAccountPicker through AfterPermissionGranted, and the startup request is
     * handled in onPermissionsGranted.
     */
    static final int REQUEST_ACCOUNT_PICKER = 1000;
    static final int REQUEST_AUTHORIZATION = 1001;
    static final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;
    static final int REQUEST_PERMISSION_GET_ACCOUNTS = 1003;
    static final int REQUEST_PERMISSION_GET_ACCOUNTS_INIT = 1004;

    // Calendar Sync Interfaces

    private Button selectAccountButton;
    private Button clearAccountButton;
    private Spinner calendarsSpinner;
    private Button createCalendarButton;
    /**
     * Starts with the saved calendar ID and an empty list. The list stays empty until the fill
     * task calls updateCalendarList.
     */
    private GoogleCalendarSyncCalendarsComboAdapter calendarsAdapter;
    private Button okButton;
    private Button cancelButton;
    private TextView accountTextView;
    /**
     * Told which calendar is the main one through setSelectedCombo each time the spinner selection
     * changes.
     */
    private GoogleCalendarSyncAdditionalAdapter additionalCalendarsAdapter;
    private NataNonScrollExpandableListView additionalCalendarsListView;
    private ScrollView layoutScrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_calendar_sync_configure);
        // Keeps this screen from closing on an outside tap, so results leave only through the
        // button handlers.
        setFinishOnTouchOutside(false);
        removeBackgroundDrawable();
        Bundle extras = getIntent().getExtras();
        // Without extras nothing below runs: no views are bound and no permission request or
        // calendar load starts.
        if (extras == null) {
            Log.e(TAG, "bundle is NULL !!!");
            return;
        }
        // These keys are the same ones finishAndReturnParams writes back, so the caller can pass a
        // previous result straight into the next launch.
        String loggedInEmail = extras.getString(
                "RESULT_ACCOUNT_NAME");
        String calendarID = extras.getString(
                "RESULT_UPDATED_CALENDAR_ID");
        String additionalIDs = extras.getString(
                "RESULT_UPDATED_CALENDAR_ADDITIONAL_IDS");
        layoutScrollView = findViewById(R.id.settings_layout_scrollview);
        accountTextView = findViewById(R.id.calendar_sync_connected_account_text_view);
        calendarsSpinner = findViewById(R.id.calendar_sync_calendars_spinner);
        selectAccountButton = findViewById(R.id.calendar_sync_select_account);
        clearAccountButton = findViewById(R.id.calendar_sync_clear_account);
        createCalendarButton = findViewById(R.id.calendar_sync_create_calendar);
        okButton = findViewById(R.id.button_ok);
        cancelButton = findViewById(R.id.button_cancel);
        calendarsAdapter = new GoogleCalendarSyncCalendarsComboAdapter(calendarsSpinner,
                calendarID, Lists.newArrayList());
        calendarsSpinner.setAdapter(calendarsAdapter);
        calendarsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Sends the ID of the newly selected main calendar to the additional-calendars
                // adapter.
                GoogleCalendarSyncCalendarsComboItem calendarsComboItem =
                        (GoogleCalendarSyncCalendarsComboItem) calendarsSpinner.getSelectedItem();
                additionalCalendarsAdapter.setSelectedCombo(calendarsComboItem.getId());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        additionalCalendarsListView =
                findViewById(R.id.calendar_sync_additional_calendars_list_view);
        additionalCalendarsAdapter =
                new GoogleCalendarSyncAdditionalAdapter(this, additionalCalendarsListView,
                additionalIDs);
        additionalCalendarsListView.setAdapter(additionalCalendarsAdapter);
        accountTextView.setText(loggedInEmail);
        // The account starts in the inactive colors. Only a successful fill task switches it to
        // ready.
        setGoogleCalendarReady(false);
        // Without GET_ACCOUNTS, every control is disabled and the startup request code is used. A
        // grant then resumes loading in onPermissionsGranted, and a denial leaves only the account
        // controls usable.
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.GET_ACCOUNTS)) {
            enableControls(false);
            EasyPermissions.requestPermissions(this,
                    getString(R.string.activity_calendar_sync_need_access_message),
                REQUEST_PERMISSION_GET_ACCOUNTS_INIT, Manifest.permission.GET_ACCOUNTS);
        } else {
            // Errors from building the request task's credential or transport are only printed,
            // not shown to the user.
            try {
                handleInitOnPermissions(loggedInEmail);
            } catch (GeneralSecurityException | IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * With no saved account, only the account buttons and OK/Cancel are usable. With an account,
     * everything is disabled while the fill task loads, and it is re-enabled by that task or by
     * the offline branch of fillCalendarsSpinner.
     */
    private void handleInitOnPermissions(String loggedInEmail)
            throws GeneralSecurityException, IOException {
        if (loggedInEmail == null || loggedInEmail.isEmpty()) {
            enableControlsAccountOnly();
        } else {
            enableControls(false);
            fillCalendarsSpinner(loggedInEmail);
        }
    }

    public void enableControlsAccountOnly() {
        // Posted with runOnUiThread because the fill task also calls this from its background
        // doInBackground, and views may only change on the UI thread.
        runOnUiThread(() -> {
            enableControlsAccount(true);
            enableControlsCalendars(false);
            enableControlsButtons(true);
        });
    }

    private void enableControlsButtons(boolean b) {
        okButton.setEnabled(b);
        cancelButton.setEnabled(b);
    }

    private void enableControlsAccount(boolean b) {
        selectAccountButton.setEnabled(b);
        clearAccountButton.setEnabled(b);
    }

    private void enableControlsCalendars(boolean b) {
        calendarsSpinner.setEnabled(b);
        additionalCalendarsListView.setEnabled(b);
        // Also tells the adapter, so the row widgets inside the list follow the list's enabled
        // state.
        additionalCalendarsAdapter.enableControls(b);
        createCalendarButton.setEnabled(b);
    }

    void enableControls(boolean b) {
                 enableControlsAccount(b);
                 enableControlsCalendars(b);
                 enableControlsButtons(b);
             }

    /**
     * Runs from the Select button, and EasyPermissions runs it again once GET_ACCOUNTS and
     * READ_CALENDAR are granted for REQUEST_PERMISSION_GET_ACCOUNTS. Controls are disabled first
     * and re-enabled in onActivityResult when the picker returns.
     */
    @AfterPermissionGranted(REQUEST_PERMISSION_GET_ACCOUNTS)
    private void startActivityAccountPicker() {
        enableControls(false);
        setGoogleCalendarReady(false);
        if (EasyPermissions.hasPermissions(this,
                Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CALENDAR)) {
            // Preselects the current account, or nothing when getLoggedInAccount returns null.
            // Only accounts of type com.google are offered, and the true flag makes the chooser
            // appear even when there is just one account.
            startActivityForResult(
                    AccountPicker.newChooseAccountIntent(getLoggedInAccount(),
                            null,
                            new String[]{"com.google"},
                            true,
                            null,
                            null,
                            null,
                            null),
                    REQUEST_ACCOUNT_PICKER);
        } else {
            EasyPermissions.requestPermissions(this,
                    getString(R.string.activity_calendar_sync_need_access_message),
                    REQUEST_PERMISSION_GET_ACCOUNTS, Manifest.permission.GET_ACCOUNTS,
                    Manifest.permission.READ_CALENDAR);
        }
    }

    /**
     * Colors the account text view with the active or inactive color pair. The only call with true
     * in this code comes from the fill task after a non-empty calendar list arrives.
     */
    void setGoogleCalendarReady(boolean ready) {
        int cannotProgressForegroundColorResID =
                R.color.backup_and_restore_google_drive_not_active_foreground;
        int progressForegroundColorResID =
                R.color.backup_and_restore_google_drive_active_foreground;
        int foregroundColorResID = ready ?
                progressForegroundColorResID :
                cannotProgressForegroundColorResID;
        int backgroundColor = NataScreenUtils.getColorFromResID(this,
                ready
                        ? R.color.backup_and_restore_google_drive_active_background
                        : R.color.backup_and_restore_google_drive_not_active_background);
        int foregroundColor = NataScreenUtils.getColorFromResID(this,
                foregroundColorResID);
        accountTextView.setBackgroundColor(backgroundColor);
        accountTextView.setTextColor(foregroundColor);
    }

    /**
     * Both account and calendar empty returns empty values, which clears the setting. A calendar
     * chosen without an account shows an error and stays open. An account with no calendar is
     * returned with an empty calendar ID; for example, account set and item not selected gives
     * noCalendar true and reaches the last call.
     */
    public void onOKClick(View view) {
        String account = accountTextView.getText().toString();
        GoogleCalendarSyncCalendarsComboItem item =
                (GoogleCalendarSyncCalendarsComboItem) calendarsSpinner.getSelectedItem();
        boolean noCalendar = item == null || item.isNotSelected();
        if (account.isEmpty() && noCalendar) {
            finishAndReturnParams(account, item);
            return;
        }
        if (account.isEmpty()) {
            showErrorMessage(R.string.activity_calendar_sync_account_not_selected);
            return;
        }
        finishAndReturnParams(account, item);
    }

    private void finishAndReturnParams(String account, GoogleCalendarSyncCalendarsComboItem item) {
        // Reuses the launching intent, so any incoming extras that are not overwritten here go
        // back unchanged.
        Intent returnIntent = getIntent();
        GoogleCalendarSyncAdditionalCalendarsResult result =
                additionalCalendarsAdapter.getAdditionalCalendarsResult();
        // A missing or not-selected item maps to empty ID and name rather than to the
        // placeholder's values.
        String calendarId = (item == null || item.isNotSelected()) ? "" : item.getId();
        String calendarName = (item == null || item.isNotSelected()) ? "" : item.getName();
        String additionalIDs = result.getSyncAdditionalIDs();
        String additionalNames = result.getSyncAdditionalNames();
        returnIntent.putExtra("RESULT_ACCOUNT_NAME", account);
        returnIntent.putExtra("RESULT_UPDATED_CALENDAR_ID",
                calendarId);
        returnIntent.putExtra("RESULT_UPDATED_CALENDAR_NAME",
                calendarName);
        returnIntent.putExtra("RESULT_UPDATED_CALENDAR_ADDITIONAL_IDS",
                additionalIDs);
        returnIntent.putExtra("RESULT_UPDATED_CALENDAR_ADDITIONAL_NAMES",
                additionalNames);
        setResult(RESULT_OK, returnIntent);
        super.finish();
    }

    public void onCancelClick(View view) {
        // Returns no data, so the caller keeps its previous settings.
        setResult(RESULT_CANCELED);
        super.finish();
    }

    public void onSelectUserClick(View view) {
        startActivityAccountPicker();
    }

    /**
     * Resets the account and both adapters to the empty, not-selected state. The additional
     * adapter is refreshed explicitly after init, and only the account controls stay usable.
     */
    public void onClearUserClick(View view) {
        accountTextView.setText("");
        calendarsAdapter.init();
        calendarsAdapter.selectNotSelected();
        additionalCalendarsAdapter.init();
        additionalCalendarsAdapter.notifyDataSetChanged();
        setGoogleCalendarReady(false);
        enableControlsAccountOnly();
    }

    /**
     * Each early return leaves the dialog open with its error. Checks run in order: empty name, a
     * name already in the spinner, then the device being offline. Only after all of them pass are
     * the controls disabled and the create task started; the task re-enables them on success or
     * cancellation.
     */
    public void onCreateCalendarClick(View view) {
        new NataEnterTextDialog.Builder(this)
                .withTitle(R.string.settings_calendar_sync_add_calendar)
                .withCanceledOnTouchOutside(false)
                .withOkAsPositiveButton((dialog, which, edit) -> {
                    String calendarName = edit.getText().toString();
                    if (calendarName.length() == 0) {
                        dialog.showErrorMessage(R.string.settings_calendar_sync_empty_calendar);
                        return;
                    }
                    if (calendarsAdapter.isCalendarExist(calendarName)) {
                        dialog.showErrorMessage(R.string.settings_calendar_sync_exist_calendar,
                                calendarName);
                        return;
                    }
                    if (!isDeviceOnline()) {
                        dialog.showErrorMessage(R.string.device_offline);
                        return;
                    }
                    enableControls(false);
                    createCalendar(calendarName);
                    dialog.dismiss();
                })
                .withCancelAsNegativeButton()
                .create()
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_ACCOUNT_PICKER:
                Log.i(TAG, "onActivityResult: resultCode: " + resultCode);
                // A result code of 1 is treated the same as RESULT_OK.
                if (resultCode == RESULT_OK || resultCode == 1) {
                    if (data != null && data.getExtras() != null) {
                        String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                        Log.i(TAG, "onActivityResult: KEY_ACCOUNT_NAME: " + accountName);
                        accountTextView.setText(accountName);
                        try {
                            // The fill task runs asynchronously, and its onPostExecute is posted
                            // to this UI thread. So the init and selectNotSelected calls below
                            // always act on the old list before the task replaces it, and
                            // readiness stays false until that task succeeds.
                            fillCalendarsSpinner(accountName);
                        } catch (GeneralSecurityException | IOException e) {
                            e.printStackTrace();
                        }
                        calendarsAdapter.init();
                        calendarsAdapter.selectNotSelected();
                        setGoogleCalendarReady(false);
                    }
                } else {
                    Log.i(TAG, "onActivityResult: REQUEST_RESOLVE Canceled");
                }
                // Controls are re-enabled whether the picker returned an account or was canceled.
                enableControls(true);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Uses the account currently shown; nothing is sent when that text is empty.
     */
    private void createCalendar(String calendarName)
            throws GeneralSecurityException, IOException {
        String account = accountTextView.getText().toString();
        if (!account.isEmpty()) {
            new GoogleCalendarSyncCreateCalendarTask(this, account, calendarName,
                    calendarsAdapter, additionalCalendarsAdapter).execute();
        }
    }

    /**
     * Offline, this shows a long toast and leaves only the account controls usable. Online with
     * GET_ACCOUNTS, it starts the fill task. Without that permission, nothing happens.
     */
    private void fillCalendarsSpinner(String loggedInEmail)
            throws GeneralSecurityException, IOException {
        if (!isDeviceOnline()) {
            Log.w(TAG, "The Device is Offline");
            showToastLong(R.string.device_offline);
            enableControlsAccountOnly();
        } else if (EasyPermissions.hasPermissions(this, Manifest.permission.GET_ACCOUNTS)) {
            new GoogleCalendarSyncFillCalendarsTask(this, loggedInEmail,
                    calendarsAdapter, additionalCalendarsAdapter, layoutScrollView).execute();
        }
    }

    /**
     * Matches the shown email against device account names with case-sensitive equals. It returns
     * null for empty text, a missing AccountManager or no match.
     */
    private Account getLoggedInAccount() {
        String loggedInEmail = accountTextView.getText().toString();
        if (loggedInEmail.isEmpty()) {
            Log.w(TAG, "loggedInEmail is Empty ...");
            return null;
        }
        AccountManager manager = (AccountManager) getSystemService(Context.ACCOUNT_SERVICE);
        if (manager == null) {
            Log.e(TAG, "AccountManager is NULL !!!");
            return null;
        }
        Account[] accounts = manager.getAccounts();
        for (Account account : accounts) {
            if (account.name.equals(loggedInEmail)) {
                return account;
            }
        }
        Log.w(TAG, "No Account for " + loggedInEmail + " is Found.");
        return null;
    }

    /**
     * Display an error dialog showing that Google Play Services is missing
     * or out of date.
     *
     * @param connectionStatusCode code describing the presence (or lack of)
     *                             Google Play Services on this device.
     */
    void showGooglePlayServicesAvailabilityErrorDialog(
            final int connectionStatusCode) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        // The dialog's result comes back under REQUEST_GOOGLE_PLAY_SERVICES, which
        // onActivityResult passes to the superclass.
        Dialog dialog = apiAvailability.getErrorDialog(this,
                connectionStatusCode,
                REQUEST_GOOGLE_PLAY_SERVICES);
        dialog.show();
    }

    /**
     * Check whether the device currently has a connected network.
     *
     * @return true if the active network is connected; false otherwise.
     */
    private boolean isDeviceOnline() {
        ConnectivityManager connMgr =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network both count as offline.
        if (connMgr == null) {
            Log.e(TAG, "connMgr is NULL !!!");
            return false;
        }
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo == null) {
            Log.e(TAG, "networkInfo is NULL !!!");
            return false;
        }
        return networkInfo.isConnected();
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Only the startup request is handled here, reading the account back from the text view
        // that onCreate filled. The Select-button request resumes through AfterPermissionGranted
        // instead.
        if (requestCode == REQUEST_PERMISSION_GET_ACCOUNTS_INIT) {
            String loggedInEmail = accountTextView.getText().toString();
            try {
                handleInitOnPermissions(loggedInEmail);
            } catch (GeneralSecurityException | IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Any denial, at startup or from the Select button, leaves the account buttons and
        // OK/Cancel usable and the calendar controls disabled.
        enableControlsAccountOnly();
    }

    public void onBackClick(View view) {
        // No result is set here, so the caller gets RESULT_CANCELED as Android's default.
        finish();
    }
}

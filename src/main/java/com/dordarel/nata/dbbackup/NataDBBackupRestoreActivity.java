/*
 * Screen where the user configures and runs database backups, either to a Google Drive account or
 * to a storage folder the user picks, and starts restores from either place. onCreate fills the
 * controls from stored settings and enables them only when isBackupAndRestoreActive allows it. It
 * then checks each destination: checkGoogleDriveReady runs an asynchronous Drive file query whose
 * outcome switches the Drive controls through setGoogleDriveReady, and checkExternalDriveReady
 * validates the stored folder URI. Results from the account picker, the folder picker, the restore
 * picker and the authorization request all arrive in onActivityResult, which stores the choice and
 * re-runs the matching check. The two scheduled-backup checkboxes are kept mutually exclusive, and
 * the chosen one is saved as a NataDBBackupType.
 */
package com.dordarel.nata.dbbackup;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.tasks.Task;
import com.google.api.services.drive.model.FileList;
import com.dordarel.nata.R;
import com.dordarel.nata.analytics.NataAnalytics;
import com.dordarel.nata.common.NataActivity;
import com.dordarel.nata.common.NataGeneralParams;
import com.dordarel.nata.common.NataGeneralUtil;
import com.dordarel.nata.common.NataScreenUtils;
import com.dordarel.nata.dbbackup.external.NataDBBackupExternalStorage;
import com.dordarel.nata.dbbackup.external.NataDBRestoreFromExternalDriveActivity;
import com.dordarel.nata.dbbackup.google.NataDBBackupGoogleDriveRest;
import com.dordarel.nata.dbbackup.google.NataDBRestoreFromGoogleDriveActivity;
import com.dordarel.nata.install.NataInstallChecker;
import com.dordarel.nata.install.NataWorkMode;
import com.dordarel.nata.license.NataInAppBilling;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements the EasyPermissions callbacks so that the GET_ACCOUNTS request made in onCreate can
 * resume the Drive check once it is granted.
 */
public class NataDBBackupRestoreActivity extends NataActivity implements EasyPermissions.PermissionCallbacks {

    /**
     * Extra key under which the Drive restore picker returns the chosen file id; onActivityResult
     * reads it and passes it to performRestoreFromGoogleDrive.
     */
    public static final String INTENT_RESTORE_FROM_GOOGLE_DRIVE_DRIVE_ID_KEY = "GOOGLE_DRIVE_DRIVE_ID";

    /**
     * Request code for the Google account picker; its result may change the stored email and
     * re-run the Drive check.
     */
    static final int REQUEST_CODE_SELECT_USER = 104;

    /**
     * Both folder-picker codes share one branch in onActivityResult; only the BACKUP code also
     * starts a backup once the folder has been stored.
     */
    static final int REQUEST_CODE_OPEN_DOCUMENT_TREE_BACKUP = 1973;
    static final int REQUEST_CODE_OPEN_DOCUMENT_TREE_SELECT = 1974;
    /**
     * Request code for the Drive restore picker activity.
     */
    static final int REQUEST_CODE_RESTORE_FROM_GOOGLE_DRIVE = 1975;

    private static final String TAG = "DBBackupRestoreActivity";
    private static final boolean DEBUG = false;

    private static final String ANALYTICS_CATEGORY = "DBBackupRestore";

    /**
     * Public request code; onActivityResult re-runs the Drive check when its result is RESULT_OK
     * and otherwise shows a connection-failure toast.
     */
    public static final int REQUEST_AUTHORIZATION = 1001;

    private AdView adView = null;

    private CheckBox scheduledOnGoogleDriveCheckBox;
    private CheckBox scheduledOnExternalDriveCheckBox;

    private TextView activeTextView;
    private Button selectUserButton;
    private Button backupNowOnGoogleDriveButton;
    private Button restoreFromGoogleDriveButton;
    private TextView folderTextView;

    /**
     * Set to true only after a Drive file query returns a non-null list; set to false when the
     * list is null or the query fails.
     */
    private final AtomicBoolean googleDriveReady = new AtomicBoolean(false);


    public void onBackClick(View view) {
        getOnBackPressedDispatcher().onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_nata_db_backup_restore);

        final CheckBox encryptBackupFileCheckBox = findViewById(R.id.encrypt_backup_file_checkbox);
        final TextView backupAndRestoreDirectory = findViewById(R.id.backup_and_restore_directory);
        scheduledOnGoogleDriveCheckBox = findViewById(R.id.enable_scheduled_on_google_drive_checkbox);
        scheduledOnExternalDriveCheckBox = findViewById(R.id.enable_scheduled_on_external_drive_checkbox);
        activeTextView = findViewById(R.id.backup_and_restore_active);
        selectUserButton = findViewById(R.id.backup_and_restore_select_user);
        backupNowOnGoogleDriveButton = findViewById(R.id.backup_now_on_google_drive);
        restoreFromGoogleDriveButton = findViewById(R.id.restore_from_google_drive);
        folderTextView = findViewById(R.id.backup_and_restore_folder);
        final TextView noSubscriptionGoogleDriveLabel = findViewById(R.id.backup_and_restore_no_subscription_label_google_drive);
        final TextView noSubscriptionExternalDriveLabel = findViewById(R.id.backup_and_restore_no_subscription_label_external_drive);

        final String backupFolderName = NataDBBackup.getBackupFolderName(this);
        final String googleDriveLoggedInEmail = NataDBBackup.getGoogleDriveLoggedInEmail(this);
        backupAndRestoreDirectory.setText(backupFolderName);
        // The stored value "NOT-LOGGED-IN" marks that no account is chosen, so it is shown as an
        // empty label instead of as text.
        activeTextView.setText(googleDriveLoggedInEmail.equals("NOT-LOGGED-IN") ? "" : googleDriveLoggedInEmail);

        // Without an active subscription or an allowed work mode, the else branch unchecks and
        // disables every control and shows the no-subscription labels.
        if (isBackupAndRestoreActive()) {
            noSubscriptionGoogleDriveLabel.setVisibility(View.GONE);
            noSubscriptionExternalDriveLabel.setVisibility(View.GONE);

            final NataGeneralParams nataGeneralParams = NataGeneralParams.getInstance(this);
            final boolean isEncryptBackupFile = nataGeneralParams.isEncryptBackupFile();

            final NataDBBackupType backupType = nataGeneralParams.getBackupType();
            final boolean isEnabledBackupOnGoogleDrive = backupType == NataDBBackupType.GOOGLE_DRIVE;
            final boolean isEnabledBackupOnExternalDrive = backupType == NataDBBackupType.EXTERNAL_DRIVE;

            Log.i(TAG, "onCreate: Encrypt Backup File             " + isEncryptBackupFile);
            Log.i(TAG, "onCreate: Enable Backup On Google Drive   " + isEnabledBackupOnGoogleDrive);
            Log.i(TAG, "onCreate: Enable Backup On External Drive " + isEnabledBackupOnExternalDrive);

            encryptBackupFileCheckBox.setChecked(isEncryptBackupFile);
            encryptBackupFileCheckBox.setEnabled(true);

            scheduledOnGoogleDriveCheckBox.setChecked(isEnabledBackupOnGoogleDrive);
            scheduledOnGoogleDriveCheckBox.setEnabled(true);

            scheduledOnExternalDriveCheckBox.setChecked(isEnabledBackupOnExternalDrive);
            scheduledOnExternalDriveCheckBox.setEnabled(true);

            // The Drive check waits for GET_ACCOUNTS because the account picker preselects through
            // AccountManager; request code 22 is matched in onPermissionsGranted, which then runs
            // checkGoogleDriveReady.
            if (!EasyPermissions.hasPermissions(this, Manifest.permission.GET_ACCOUNTS)) {
                Log.w(TAG, "No Permissions to GET_ACCOUNTS, Calling GET Permissions.");
                EasyPermissions.requestPermissions(this, getString(R.string.activity_calendar_sync_need_access_message), 22, Manifest.permission.GET_ACCOUNTS);
            }
            else {
                checkGoogleDriveReady();
            }

            // The folder check does not depend on the accounts permission, so it runs either way.
            checkExternalDriveReady();
        }
        else {
            encryptBackupFileCheckBox.setChecked(false);
            encryptBackupFileCheckBox.setEnabled(false);

            noSubscriptionGoogleDriveLabel.setVisibility(View.VISIBLE);
            noSubscriptionExternalDriveLabel.setVisibility(View.VISIBLE);

            scheduledOnGoogleDriveCheckBox.setChecked(false);
            scheduledOnGoogleDriveCheckBox.setEnabled(false);

            scheduledOnExternalDriveCheckBox.setChecked(false);
            scheduledOnExternalDriveCheckBox.setEnabled(false);

            final Button selectFolderButton = findViewById(R.id.backup_and_restore_select_folder);
            final Button backupNowOnExternalDriveButton = findViewById(R.id.backup_now_on_external_drive);
            final Button restoreFromExternalDriveButton = findViewById(R.id.restore_from_external_drive);

            selectFolderButton.setEnabled(false);
            backupNowOnExternalDriveButton.setEnabled(false);
            restoreFromExternalDriveButton.setEnabled(false);

            // Passing false for both arguments also disables the select-user button, so no account
            // can be picked while backup is inactive.
            setGoogleDriveReady(false, false);
        }

        // The banner starts hidden; onLicenseNotSubscribed hands it to initMobileAdBanner.
        adView = findViewById(R.id.adView);
        if (adView != null) {
            adView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true for an active subscription or permanent user; otherwise the result depends on
     * the work mode from the install checker, and only INIT, FREE_LIGHT_ADS and
     * FREE_LIGHT_ADS_AND_WARNING allow backup.
     */
    private boolean isBackupAndRestoreActive() {
        final NataInAppBilling nataInAppBilling = NataInAppBilling.getInstance(this);
        if (nataInAppBilling.isSubscriptionActiveOrPermanentUser(this)) {
            return true;
        }

        final NataWorkMode workMode = NataInstallChecker.getInstance().getAndUpdateWorkMode(this);
        return (workMode == NataWorkMode.INIT || workMode == NataWorkMode.FREE_LIGHT_ADS || workMode == NataWorkMode.FREE_LIGHT_ADS_AND_WARNING);
    }

    @Override
    public void onLicenseSubscribed() {
        Log.i(TAG, "Subscription Active - OK");
    }

    @Override
    public void onLicenseNotSubscribed() {
        initMobileAdBanner(adView);
    }

    private void startActivityAccountPicker() {
        // Preselects the stored account when getLoggedInAccount finds it (null means no
        // preselection), limits the choice to "com.google" accounts and always shows the picker.
        startActivityForResult(AccountPicker.newChooseAccountIntent(getLoggedInAccount(), null, new String[]{"com.google"}, true, null, null, null, null), REQUEST_CODE_SELECT_USER);
    }

    /**
     * Stores the email first and then mirrors it in the label, using the same empty-label rule for
     * "NOT-LOGGED-IN" as onCreate.
     */
    private void setLoggedInEmail(String loggedInEmail) {
        NataDBBackup.setGoogleDriveLoggedInEmail(this, loggedInEmail);
        activeTextView.setText(loggedInEmail.equals("NOT-LOGGED-IN") ? "" : loggedInEmail);
    }

    /**
     * Example: external is checked and the user checks Google; external is unchecked, the receiver
     * is switched off and then on again, and GOOGLE_DRIVE is saved. Calling setChecked does not
     * fire the other box's click handler, so the backup type is saved only once, below.
     */
    public void onEnableBackupOnGoogleDriveClicked(View view) {
        CheckBox checkBox = (CheckBox) view;
        final boolean isEnabledBackupOnGoogleDrive = checkBox.isChecked();

        final NataGeneralParams nataGeneralParams = NataGeneralParams.getInstance(this);
        Log.i(TAG, "onEnableBackupOnGoogleDriveClicked: Enable Backup On Google Drive " + isEnabledBackupOnGoogleDrive);

        if (isEnabledBackupOnGoogleDrive) {
            if (scheduledOnExternalDriveCheckBox.isChecked()) {
                scheduledOnExternalDriveCheckBox.setChecked(false);
                NataDBBackup.getInstance().handleBroadcastReceiver(this, false);
            }

            NataDBBackup.getInstance().handleBroadcastReceiver(this, true);
            NataAnalytics.sendEvent(this, ANALYTICS_CATEGORY, "Enable Backup On Google Drive");
        }
        else {
            NataDBBackup.getInstance().handleBroadcastReceiver(this, false);
        }

        // Unchecking saves NONE, so at most one destination is ever stored.
        nataGeneralParams.setBackupType(isEnabledBackupOnGoogleDrive ? NataDBBackupType.GOOGLE_DRIVE : NataDBBackupType.NONE, true);
    }

    public void onEncryptBackupFileClicked(View view) {
        CheckBox checkBox = (CheckBox) view;
        final boolean isEncryptBackupFile = checkBox.isChecked();

        final NataGeneralParams nataGeneralParams = NataGeneralParams.getInstance(this);
        Log.i(TAG, "onEncryptBackupFileClicked: Encrypt Backup File: " + isEncryptBackupFile);

        if (isEncryptBackupFile) {
            NataAnalytics.sendEvent(this, ANALYTICS_CATEGORY, "Encrypt Backup File");
        }

        nataGeneralParams.setEncryptBackupFile(isEncryptBackupFile);
    }

    /**
     * Mirror of onEnableBackupOnGoogleDriveClicked with the roles of the two checkboxes swapped;
     * checking this box clears the Google box and saves EXTERNAL_DRIVE.
     */
    public void onEnableBackupOnExternalDriveClicked(View view) {
        CheckBox checkBox = (CheckBox) view;
        final boolean isEnabledBackupOnExternalDrive = checkBox.isChecked();

        final NataGeneralParams nataGeneralParams = NataGeneralParams.getInstance(this);
        Log.i(TAG, "onEnableBackupOnExternalDriveClicked: Enable Backup On External Drive: " + isEnabledBackupOnExternalDrive);

        if (isEnabledBackupOnExternalDrive) {
            if (scheduledOnGoogleDriveCheckBox.isChecked()) {
                scheduledOnGoogleDriveCheckBox.setChecked(false);
                NataDBBackup.getInstance().handleBroadcastReceiver(this, false);
            }

            NataDBBackup.getInstance().handleBroadcastReceiver(this, true);
            NataAnalytics.sendEvent(this, ANALYTICS_CATEGORY, "Enable Backup On External Drive");
        }
        else {
            NataDBBackup.getInstance().handleBroadcastReceiver(this, false);
        }

        nataGeneralParams.setBackupType(isEnabledBackupOnExternalDrive ? NataDBBackupType.EXTERNAL_DRIVE : NataDBBackupType.NONE, true);
    }

    /**
     * Called after each successful Drive query; switching the receiver off and then on restarts
     * the schedule, and nothing happens when Google backup is unchecked.
     */
    private void rescheduleBackup() {
        // if enabled backup on google drive -> reschedule the backup
        if (scheduledOnGoogleDriveCheckBox.isChecked()) {
            NataDBBackup.getInstance().handleBroadcastReceiver(this, false);
            NataDBBackup.getInstance().handleBroadcastReceiver(this, true);
        }
    }

    /**
     * `ready` sets the label colours and enables the Drive checkbox, backup and restore buttons;
     * the select-user button is controlled separately so it can stay disabled while a query is
     * running.
     */
    private void setGoogleDriveReady(boolean ready, boolean enableSelectUserButton) {
        final int colorBackgroundResource = ready ? R.color.backup_and_restore_google_drive_active_background : R.color.backup_and_restore_google_drive_not_active_background;
        final int colorForegroundResource = ready ? R.color.backup_and_restore_google_drive_active_foreground : R.color.backup_and_restore_google_drive_not_active_foreground;
        final int colorBackground = NataScreenUtils.getColorFromResID(this, colorBackgroundResource);
        final int colorForeground = NataScreenUtils.getColorFromResID(this, colorForegroundResource);

        activeTextView.setBackgroundColor(colorBackground);
        activeTextView.setTextColor(colorForeground);
        selectUserButton.setEnabled(enableSelectUserButton);
        scheduledOnGoogleDriveCheckBox.setEnabled(ready);
        backupNowOnGoogleDriveButton.setEnabled(ready);
        restoreFromGoogleDriveButton.setEnabled(ready);
    }

    /**
     * Without a stored account, only the select-user button is enabled. Otherwise all Drive
     * controls stay disabled until queryFiles finishes; both the failure and the null-list outcome
     * enable the select-user button again so another account can be chosen.
     */
    private void checkGoogleDriveReady() {
        final String loggedInEmail = NataDBBackup.getGoogleDriveLoggedInEmail(this);
        if (loggedInEmail.equals("NOT-LOGGED-IN")) {
            setGoogleDriveReady(false, true);
            return;
        }

        final NataDBBackupGoogleDriveRest nataDBBackupGoogleDriveRest = NataDBBackupGoogleDriveRest.getInstance();
        // Disables everything, select-user included, so no second account change can start while
        // this query is pending.
        setGoogleDriveReady(false, false);
        Task<FileList> task = nataDBBackupGoogleDriveRest.queryFiles(this, loggedInEmail)
                .addOnSuccessListener(fileList -> {
                    if (fileList == null) {
                        Log.e(TAG, "fileList is NULL, exit.");
                        googleDriveReady.set(false);
                        // The UI update is posted through runOnUiThread so the views are changed
                        // on the main thread whichever thread runs the listener.
                        runOnUiThread(() -> setGoogleDriveReady(false, true));
                        return;
                    }

                    Log.i(TAG, "Found " + fileList.size() + " files in Google Drive root.");

                    rescheduleBackup();

                    googleDriveReady.set(true);
                    runOnUiThread(() -> setGoogleDriveReady(true, true));
                })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "Unable to query files.", e);
                    googleDriveReady.set(false);
                    runOnUiThread(() -> setGoogleDriveReady(false, true));
                });

    }

    /**
     * Shows the chosen folder and colours it by whether the tree still exists. With no stored URI,
     * a null path or the "EXTERNAL-DRIVE-NOT-SELECTED" marker, the label is cleared and nothing
     * else runs.
     */
    private void checkExternalDriveReady() {
        final Uri externalDriveURI = NataDBBackupExternalStorage.getInstance().getExternalDriveURI(this);
        if (externalDriveURI == null) {
            folderTextView.setText("");
            return;
        }

        final String externalURIPath = externalDriveURI.getPath();
        if (externalURIPath == null || "EXTERNAL-DRIVE-NOT-SELECTED".equals(externalURIPath)) {
            folderTextView.setText("");
            return;
        }

        // A stored path that is no longer allowed has its persisted read/write grant released and
        // the stored path reset to the marker, so later calls see no folder.
        if (!NataDBBackupExternalStorage.isExternalPathAllowed(externalURIPath)) {
            getContentResolver().releasePersistableUriPermission(externalDriveURI, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            NataDBBackup.setExternalDriveURIPath(this, "EXTERNAL-DRIVE-NOT-SELECTED");
            folderTextView.setText("");
            return;
        }

        final String displayFolderName = getDisplayFolderName(this, externalURIPath);
        folderTextView.setText(displayFolderName);

        // The colours reuse the Drive active/inactive resources; the folder counts as active only
        // when the tree document can be built and exists.
        final DocumentFile uriPermission = DocumentFile.fromTreeUri(this, externalDriveURI);
        boolean exist = uriPermission != null && uriPermission.exists();
        final int colorBackgroundResource = exist ? R.color.backup_and_restore_google_drive_active_background : R.color.backup_and_restore_google_drive_not_active_background;
        final int colorForegroundResource = exist ? R.color.backup_and_restore_google_drive_active_foreground : R.color.backup_and_restore_google_drive_not_active_foreground;
        final int colorBackground = NataScreenUtils.getColorFromResID(this, colorBackgroundResource);
        final int colorForeground = NataScreenUtils.getColorFromResID(this, colorForegroundResource);

        folderTextView.setBackgroundColor(colorBackground);
        folderTextView.setTextColor(colorForeground);

    }

    /**
     * Takes the text after the single colon of a tree path. Examples: "/tree/primary:Backups"
     * splits into two parts and gives "Backups"; "/tree/primary:" or a path without a colon gives
     * one part and the root-folder string; "/tree/a:b:c" gives three parts and the unknown-folder
     * string.
     */
    private static String getDisplayFolderName(Context context, String externalURIPath) {
        final String[] split = externalURIPath.split(":");
        String probablyFolder = externalURIPath;
        if (split.length == 1) {
            probablyFolder = context.getString(R.string.backup_and_restore_external_drive_root_folder);
        }
        else if (split.length == 2) {
            probablyFolder = split[1];
        }
        else {
            probablyFolder = context.getString(R.string.backup_and_restore_external_drive_unknown_folder);
        }

        return probablyFolder;
    }

    /**
     * Does nothing without a stored account. The progress dialog is dismissed in the complete
     * listener, so it closes after both success and failure; a failure is only logged.
     */
    public void onBackupOnGoogleDriveClick(View view) {
        Log.i(TAG, "onBackupOnGoogleDriveClick");
        final String loggedInEmail = NataDBBackup.getGoogleDriveLoggedInEmail(this);
        if (loggedInEmail.equals("NOT-LOGGED-IN")) {
            return;
        }

        ProgressDialog progress = ProgressDialog.show(this, getString(R.string.backup_and_restore_google_drive_uploading_title), getString(R.string.backup_and_restore_google_drive_uploading_message));

        NataDBBackupGoogleDriveRest.getInstance().doBackup(this, loggedInEmail)
                .addOnSuccessListener(aVoid -> {
                    NataDBBackup.getInstance().backupSucceedGoogleDrive(this, false);
                })
                .addOnFailureListener(e -> {
                    Log.e(TAG, ": ", e);
                })
                .addOnCompleteListener(task -> {
                    progress.dismiss();
                })
        ;
    }

    /**
     * The chosen file id comes back through onActivityResult under
     * REQUEST_CODE_RESTORE_FROM_GOOGLE_DRIVE.
     */
    public void onRestoreFromGoogleDriveClick(View view) {
        Intent driveIntent = new Intent(this, NataDBRestoreFromGoogleDriveActivity.class);
        startActivityForResult(driveIntent, REQUEST_CODE_RESTORE_FROM_GOOGLE_DRIVE);
    }

    /**
     * Restores the given Drive file for the stored account. On a successful task whose result
     * reports OK, it records the event and restarts the app so the restored database is loaded; a
     * non-OK result or a failure leaves the app running.
     */
    private void performRestoreFromGoogleDrive(String driveId) {
        final String loggedInEmail = NataDBBackup.getGoogleDriveLoggedInEmail(this);
        if (loggedInEmail.equals("NOT-LOGGED-IN")) {
            return;
        }

        ProgressDialog progress = ProgressDialog.show(this, getString(R.string.backup_and_restore_google_drive_restore_title), getString(R.string.backup_and_restore_google_drive_restore_message));

        NataDBBackupGoogleDriveRest.getInstance().doRestore(this, loggedInEmail, driveId)
                .addOnSuccessListener(nataDBBackupOperationResult -> {
                    if (nataDBBackupOperationResult.isOperationOK()) {
                        NataAnalytics.sendEvent(this, ANALYTICS_CATEGORY, "Restore from Google Drive");
                        NataGeneralUtil.restart(this);
                    }
                })
                .addOnFailureListener(e -> {
                    Log.e(TAG, ": ", e);
                })
                .addOnCompleteListener(task -> {
                    progress.dismiss();
                })
        ;
    }

    /**
     * Finds the device account whose name equals the stored email. It returns null when no account
     * is stored, when there is no AccountManager or when no account matches.
     */
    private Account getLoggedInAccount() {
        final String loggedInEmail = NataDBBackup.getGoogleDriveLoggedInEmail(this);
        if (!loggedInEmail.equals("NOT-LOGGED-IN")) {
            AccountManager accountManager = (AccountManager) getSystemService(ACCOUNT_SERVICE);
            if (accountManager != null) {
                Account[] accounts = accountManager.getAccounts();
                for (Account account : accounts) {
                    if (account.name.equals(loggedInEmail)) {
                        return account;
                    }
                }
            }
        }
        return null;
    }

    public void onSelectUserClick(View view) {
        startActivityAccountPicker();
    }

    //region EasyPermissions.PermissionCallbacks
    //--------------------------------------------------------------------------------------------
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // 22 is the code used for the GET_ACCOUNTS request in onCreate.
        if (requestCode == 22) {
            checkGoogleDriveReady();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // do nothing
    }
    //--------------------------------------------------------------------------------------------
    //endregion EasyPermissions.PermissionCallbacks

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes not handled here go to the superclass.
        switch (requestCode) {
            case REQUEST_AUTHORIZATION:
                if (resultCode == RESULT_OK) {
                    checkGoogleDriveReady();
                }
                else {
                    showToastLong(R.string.backup_and_restore_google_drive_failed_to_connect);
                }
                break;
            case REQUEST_CODE_SELECT_USER:
                Log.i(TAG, "onActivityResult: resultCode: " + resultCode);
                // Any result code other than these two is treated as a cancel.
                if (resultCode == RESULT_OK || resultCode == 1) {
                    if (data != null && data.getExtras() != null) {
                        String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                        Log.i(TAG, "onActivityResult: KEY_ACCOUNT_NAME: " + accountName);
                        final String currentLoggedInEmail = NataDBBackup.getGoogleDriveLoggedInEmail(this);
                        // Picking the same account again skips both the store and the new Drive
                        // query.
                        if (!currentLoggedInEmail.equals(accountName)) {
                            setLoggedInEmail(accountName);
                            checkGoogleDriveReady();
                        }
                    }
                }
                else {
                    Log.i(TAG, "onActivityResult: REQUEST_RESOLVE Canceled");
                }
                break;
            case REQUEST_CODE_RESTORE_FROM_GOOGLE_DRIVE:
                if (resultCode == RESULT_OK) {
                    final Bundle extras = data.getExtras();
                    if (extras != null) {
                        final String driveID = extras.getString(INTENT_RESTORE_FROM_GOOGLE_DRIVE_DRIVE_ID_KEY);
                        Log.i(TAG, "onActivityResult: INTENT_RESTORE_FROM_GOOGLE_DRIVE_DRIVE_ID_KEY driveID: " + driveID);
                        performRestoreFromGoogleDrive(driveID);
                    }
                }
                break;
            case REQUEST_CODE_OPEN_DOCUMENT_TREE_BACKUP:
            case REQUEST_CODE_OPEN_DOCUMENT_TREE_SELECT:
                // The folder is validated before anything is stored: a disallowed path or a folder
                // named like a backup ("Nata-db-" prefix) is rejected with a toast and returns,
                // keeping the old folder and its grant.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    final Uri uriTree = data.getData();
                    if (uriTree != null) {
                        final String uriPath = uriTree.getPath();
                        if (uriPath != null) {
                            Log.i(TAG, "takePersistableUriPermission: " + uriPath);

                            if (!NataDBBackupExternalStorage.isExternalPathAllowed(uriPath)) {
                                final String referToFolder = getString(R.string.backup_and_restore_external_drive_select_folder_from_sd_card);
                                showToastLong(referToFolder);
                                return;
                            }

                            final DocumentFile file = DocumentFile.fromTreeUri(this, uriTree);
                            if (file != null) {
                                final String fileName = file.getName();
                                // A name with this prefix means the user opened a backup folder
                                // itself, so they are asked to choose its parent.
                                if (fileName != null && fileName.startsWith("Nata-db-")) {
                                    final String chooseFolderUpOneLevel = getString(R.string.backup_and_restore_external_drive_select_parent_folder);
                                    showToastLong(chooseFolderUpOneLevel);
                                    return;
                                }
                            }

                            final Uri existURI = NataDBBackupExternalStorage.getInstance().getExternalDriveURI(this);
                            // The old grant is released only when the path differs, so re-picking
                            // the same folder keeps its permission.
                            if (existURI != null && existURI.getPath() != null && !existURI.getPath().equals(uriTree.getPath())) {
                                getContentResolver().releasePersistableUriPermission(existURI, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            }
                            // The path is stored before checkExternalDriveReady runs, because that
                            // check reads the stored URI back.
                            NataDBBackup.setExternalDriveURIPath(this, uriPath);

                            getContentResolver().takePersistableUriPermission(uriTree, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            checkExternalDriveReady();

                            if (requestCode == REQUEST_CODE_OPEN_DOCUMENT_TREE_BACKUP) {
                                performBackupOnExternalDrive();
                            }
                        }
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    public void onSelectFolderClick(View view) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        startActivityForResult(intent, NataDBBackupRestoreActivity.REQUEST_CODE_OPEN_DOCUMENT_TREE_SELECT);
    }

    /**
     * Backs up at once when the stored folder still exists. With no stored folder or a tree that
     * no longer exists, it opens the folder picker with the BACKUP code, so the backup starts from
     * onActivityResult after a valid folder is chosen.
     */
    public void onBackupOnExternalDriveClick(View view) {
        final Uri externalDriveURI = NataDBBackupExternalStorage.getInstance().getExternalDriveURI(this);
        if (externalDriveURI == null) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            startActivityForResult(intent, REQUEST_CODE_OPEN_DOCUMENT_TREE_BACKUP);
        }
        else {
            final String existDriveURIPath = externalDriveURI.getPath();
            Log.i(TAG, "Exist DriveURI: " + existDriveURIPath);
            final DocumentFile uriPermission = DocumentFile.fromTreeUri(this, externalDriveURI);
            boolean exist = uriPermission != null && uriPermission.exists();
            if (!exist) {
                Log.w(TAG, "uriPermission: " + existDriveURIPath + " NOT Exists");
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                startActivityForResult(intent, REQUEST_CODE_OPEN_DOCUMENT_TREE_BACKUP);
            }
            else {
                performBackupOnExternalDrive();
                NataAnalytics.sendEvent(this, ANALYTICS_CATEGORY, "Backup On External Drive");
            }
        }
    }

    /**
     * Runs a BACKUP operation through the external-storage helper, which reports back through the
     * listener and gets this activity from getActivity.
     */
    private void performBackupOnExternalDrive() {
        INataDBBackupOperationListener nataDBBackupOperationListener = new INataDBBackupOperationListener() {
            @Override
            public void operationFinished(NataDBBackupOperationResult nataDBBackupOperationResult) {
                // This runs after every finished operation and shows its status.
                // backupSucceedExternalDrive is called only when the operation succeeded.
                showToastLong(nataDBBackupOperationResult.getOperationStatus());
                // backupSucceedExternalDrive is called only when the result reports OK; a status
                // toast is shown for every outcome.
                if (nataDBBackupOperationResult.isOperationOK()) {
                    NataDBBackup.getInstance().backupSucceedExternalDrive(NataDBBackupRestoreActivity.this, false);
                }
            }

            @Override
            public NataDBBackupOperation getOperation() {
                return NataDBBackupOperation.BACKUP;
            }

            @Override
            public void dismiss() {

            }

            @Override
            public Activity getActivity() {
                return NataDBBackupRestoreActivity.this;
            }
        };
        NataDBBackupExternalStorage.getInstance().doOperation(nataDBBackupOperationListener);
    }

    /**
     * Restores from the folder are handled entirely by a separate activity; no result comes back
     * here.
     */
    public void onRestoreFromExternalDriveClick(View view) {
        startActivity(new Intent(this, NataDBRestoreFromExternalDriveActivity.class));
    }
}

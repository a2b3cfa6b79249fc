/*
 * Schedules and runs automatic database backups and records when they ran. handleBroadcastReceiver
 * either enqueues a daily WorkManager job for NataDBBackupWorker and installs the listener that
 * later backups report to, or cancels the job, the alarm and the listener. doAutoBackup sends the
 * backup to Google Drive or external storage according to the chosen backup type. isBackupNeeded
 * decides from the database file's modified time and the last backup time whether a run is due.
 * The Drive account, the external folder, the work request id and the backup times are kept in
 * shared preferences.
 */
package com.dordarel.nata.dbbackup;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.Operation;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.dordarel.nata.R;
import com.dordarel.nata.analytics.NataAnalytics;
import com.dordarel.nata.broadcastreceiver.NataBroadcastReceiver;
import com.dordarel.nata.common.NataAlarmManager;
import com.dordarel.nata.common.NataGeneralParams;
import com.dordarel.nata.common.NataGeneralUtil;
import com.dordarel.nata.common.NataNotification;
import com.dordarel.nata.dbbackup.external.NataDBBackupExternalStorage;
import com.dordarel.nata.dbbackup.google.NataDBBackupGoogleDriveRest;
import com.dordarel.nata.license.NataInAppBilling;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class NataDBBackup{
    public static final String NATA_DB_BACKUP_FILE_PREFIX = "Nata-db-";
    /**
     * Names use the default locale and minute resolution, so two backup names generated within the
     * same minute are equal.
     */
    private static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd_HH:mm", Locale.getDefault());
    public static final int MAX_BACKUP_FILES = 3;

    private static final String TAG = NataDBBackup.class.getSimpleName();
    private static final String ANALYTICS_CATEGORY = "DBBackup";

    /**
     * Tag on every periodic backup request, so one call cancels them all.
     */
    private static final String PERIODIC_WORK_REQUEST_TAG = TAG;

    /**
     * Separate private file for the request id and the backup times; the Drive email and the
     * external folder live in the default preferences instead.
     */
    private static final String PREFERENCES_NAME = "BackupPreferences";
    private static final String BACKUP_TIME_KEY = "BACKUP_TIME";
    private static final String BACKUP_TIME_LAST_MODIFIED_KEY = "LAST_MODIFIED_TIME";
    private static final long ONE_HOUR = 3600000;
    private static final long ONE_DAY = ONE_HOUR * 24;
    /**
     * A new backup is due only when more than 25 hours, 90,000,000 ms, have passed since the last
     * success.
     */
    private static final long BACKUP_VALID_DURATION = ONE_HOUR * 25;

    private static final String PREFS_REQUEST_UUID_KEY = "WORK_MANAGER_REQUEST_UUID";
    /**
     * Default when no request id was stored; read back as no request.
     */
    private static final String PREFS_REQUEST_UUID_EMPTY_VAL = "UUID_EMPTY";

    private static final String EXTERNAL_DRIVE_URI_PATH_KEY = "EXTERNAL-DRIVE-URI-PATH";
    /**
     * Returned when no external folder was stored.
     */
    public static final String EXTERNAL_DRIVE_URI_PATH_NOT_SELECTED_VAL = "EXTERNAL-DRIVE-NOT-SELECTED";
    private static final String GOOGLE_DRIVE_LOGGED_IN_EMAIL_KEY = "LOGGED-IN-EMAIL";
    /**
     * Returned when no account was stored; doAutoBackup skips Drive backups on it.
     */
    public static final String GOOGLE_DRIVE_NOT_LOGGED_IN_EMAIL_VAL = "NOT-LOGGED-IN";

    /**
     * Non-null only after handleBroadcastReceiver has scheduled backups; cancelling clears it. It
     * is held in memory only, so after the process restarts it is null until
     * handleBroadcastReceiver runs again, and doAutoBackup skips until then.
     */
    private INataDBBackupOperationListener backupOperationListener;

    public static NataDBBackup getInstance() {
        return NataDBBackupHolder.instance;
    }

    private static final class NataDBBackupHolder {
        private static final NataDBBackup instance = new NataDBBackup();
    }

    private NataDBBackup() {
    }

    public static String getBackupFolderPrefix(final Context context) {
        return context.getString(R.string.app_name) + "-Backup";
    }

    public static String getGoogleDriveLoggedInEmail(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(GOOGLE_DRIVE_LOGGED_IN_EMAIL_KEY, GOOGLE_DRIVE_NOT_LOGGED_IN_EMAIL_VAL);
    }

    static void setGoogleDriveLoggedInEmail(final Context context,  final String loggedInEmail) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = preferences.edit();
        // apply() writes to disk in the background; getters see the new value at once.
        editor.putString(GOOGLE_DRIVE_LOGGED_IN_EMAIL_KEY, loggedInEmail).apply();
    }

    public static String getExternalDriveURIPath(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(EXTERNAL_DRIVE_URI_PATH_KEY, EXTERNAL_DRIVE_URI_PATH_NOT_SELECTED_VAL);
    }

    static void setExternalDriveURIPath(final Context context,  final String externalDriveURIPath) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString(EXTERNAL_DRIVE_URI_PATH_KEY, externalDriveURIPath).apply();
    }

    public static String getBackupFolderName(final Context context) {
        // Uppercased so letter case in the id does not change the name; with app name Nata and id
        // a1b2 the folder is Nata-Backup-A1B2.
        final String android_id = NataGeneralUtil.getAndroidId(context).toUpperCase();
        Log.i(TAG, "android_id: " + android_id);
        return getBackupFolderPrefix(context) + "-" + android_id;
    }

    public static String generateNewBackupFileName() {
        // The pattern yields Nata-db-yyyy-MM-dd_HH:mm.db with the current local time.
        return NATA_DB_BACKUP_FILE_PREFIX + SIMPLE_DATE_FORMAT.format(new Date()) + ".db";
    }

    /**
     * Reads byte by byte and compares the first 13 bytes with the ASCII text "SQLite format"; any
     * mismatch returns false at once.
     */
    public static boolean isSQLiteFile(final File file) throws IOException {
        final String header = "SQLite format";
        final byte[] headerBytes = header.getBytes();
        try (FileInputStream is = new FileInputStream(file)) {
            int c;
            int i = 0;
            while ( (c = is.read()) != -1 && i<headerBytes.length ) {
                if (headerBytes[i] != c) {
                    return false;
                }
                ++i;
            }
            // A file shorter than 13 bytes ends the loop early with i below 13, so it returns
            // false.
            return i == headerBytes.length;
        }
    }

    /**
     * Google Drive and external drive types schedule backups; NONE or any other type cancels them.
     */
    public static void handleBroadcastReceiver(final Context context){
        final NataGeneralParams generalParams = NataGeneralParams.getInstance(context);
        boolean isSchedule;
        switch (generalParams.getBackupType()){
            case GOOGLE_DRIVE:
            case EXTERNAL_DRIVE:
                isSchedule = true;
                break;
            case NONE:
            default:
                isSchedule = false;
                break;
        }

        NataDBBackup.getInstance().handleBroadcastReceiver(context, isSchedule);
    }

    /**
     * A true isSchedule installs the listener and enqueues the daily job; false drops the listener
     * and cancels the alarm and all backup work.
     */
    public void handleBroadcastReceiver(final Context context, boolean isSchedule){
        Log.d(TAG, "handleBroadcastReceiver: isSchedule is: " + isSchedule);

        final Calendar firingCal= Calendar.getInstance();
        // Milliseconds are not reset and keep the current value.
        firingCal.set(Calendar.HOUR_OF_DAY, 2);
        firingCal.set(Calendar.MINUTE, 0);
        firingCal.set(Calendar.SECOND, 0);

        Calendar currentCal = Calendar.getInstance();

        //If Current time is after 2:00
        if(firingCal.getTimeInMillis() < currentCal.getTimeInMillis()){
            firingCal.add(Calendar.DAY_OF_YEAR, 1);
        }

        final Intent intent = new Intent(context, NataBroadcastReceiver.class);
        intent.setAction("NATA_DB_BACKUP_ACTION");

        final WorkManager workManager = WorkManager.getInstance(context);

        if (!isSchedule) {
            backupOperationListener = null;
            NataAlarmManager.cancel(context, intent);

            // getResult() returns a future whose text is logged; the call does not wait for the
            // cancel to finish.
            Log.i(TAG, "cancelAllWorkByTag: " + workManager.cancelAllWorkByTag(PERIODIC_WORK_REQUEST_TAG).getResult().toString());

            // Also cancels by the stored id; that id stays in preferences, so each later cancel
            // tries it again.
            final UUID uuid = getExistPeriodicWorkRequestUUID(context);
            if (uuid != null ){
                final Operation operation = workManager.cancelWorkById(uuid);
                Log.i(TAG, "cancelWorkById(" + uuid + "): " + operation.getResult().toString());
            }
        } else {
            // On success it records the backup time only for external drives, then shows a
            // notification titled by the current backup type; failures return without notice.
            backupOperationListener = new INataDBBackupOperationListener(){
                @Override
                public void operationFinished(NataDBBackupOperationResult result) {
                    if (!result.isOperationOK()){
                        return;
                    }

                    final NataGeneralParams generalParams = NataGeneralParams.getInstance(context);
                    String title;
                    switch (generalParams.getBackupType()){
                        case GOOGLE_DRIVE:
                            title = context.getString(R.string.backup_and_restore_google_drive_title);
                            break;
                        case EXTERNAL_DRIVE:
                            // Google Drive success is recorded by the success callback in
                            // doAutoBackup instead.
                            backupSucceedExternalDrive(context, true);
                            title = context.getString(R.string.backup_and_restore_external_drive_title);
                            break;
                        case NONE:
                        default:
                            title = null;
                            break;
                    }

                    if (title != null) {
                        NataNotification.notifyUser(context, NataNotification.NotificationEnum.BACKUP, NataDBBackupRestoreActivity.class, title);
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
                public Context getActivity() {
                    return context;
                }
            };

            final PeriodicWorkRequest request = createNewPeriodicWorkRequest(context);

            // With KEEP, if unique work under this name is already enqueued it stays and this
            // request is dropped, although its id was already stored.
            Log.i(TAG, "enqueueUniquePeriodicWork: " + workManager.enqueueUniquePeriodicWork("", ExistingPeriodicWorkPolicy.KEEP, request).getResult().toString());
        }
    }

    private PeriodicWorkRequest createNewPeriodicWorkRequest(final Context context)
    {
        // WorkManager defers each run until the device is charging, online and not low on battery.
        final Constraints constraints = new Constraints.Builder()
                .setRequiresCharging(true)
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresBatteryNotLow(true)
                .build();

        final PeriodicWorkRequest notificationWork = new PeriodicWorkRequest.Builder(NataDBBackupWorker.class, 1, TimeUnit.DAYS)
                .setConstraints(constraints)
                .addTag(PERIODIC_WORK_REQUEST_TAG)
                .build();

        // Stored before enqueueing so that a later cancel can find this request by id.
        storeRequestId(context, notificationWork.getId().toString());

        return notificationWork;
    }

    private UUID getExistPeriodicWorkRequestUUID(final Context context){
        final String retRequestId = getRequestId(context);

        // Null or the sentinel means no request id was ever stored.
        if (retRequestId == null || retRequestId.equals(PREFS_REQUEST_UUID_EMPTY_VAL)){
            return null;
        }

        // A stored string that is not a UUID makes fromString throw IllegalArgumentException.
        return UUID.fromString(retRequestId);
    }

    private static String getRequestId(final Context context)
    {
        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return prefs.getString(PREFS_REQUEST_UUID_KEY, PREFS_REQUEST_UUID_EMPTY_VAL);
    }

    private static void storeRequestId(final Context context, final String uuid)
    {
        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREFS_REQUEST_UUID_KEY, uuid);
        editor.apply();
    }

    public void doAutoBackup(final Context context){
        if (backupOperationListener == null){
            Log.e(TAG, "doAutoBackup - backupOperationListener is NULL !!! Skip Backup.");
            return;
        }

        final NataGeneralParams generalParams = NataGeneralParams.getInstance(context);
        switch (generalParams.getBackupType()){
            case GOOGLE_DRIVE:
            {
                final String loggedInEmail = getGoogleDriveLoggedInEmail(context);
                // No stored account leaves nothing to back up to.
                if (loggedInEmail.equals(GOOGLE_DRIVE_NOT_LOGGED_IN_EMAIL_VAL)){
                    Log.w(TAG, "loggedInEmail NOT Selected, Skip backup.");
                    return;
                }

                // Asynchronous: this returns before the upload ends; success records the time and
                // sends analytics, while failure is only logged.
                NataDBBackupGoogleDriveRest.getInstance()
                        .doBackup(context, loggedInEmail)
                        .addOnSuccessListener(res -> backupSucceedGoogleDrive(context, true))
                        .addOnFailureListener(e -> Log.e(TAG, ": ", e));
            }
                break;

            case EXTERNAL_DRIVE:
                // Reports through backupOperationListener, whose operationFinished records success
                // and notifies the user.
                NataDBBackupExternalStorage.getInstance().doOperation(backupOperationListener);
                break;

            case NONE:
            default:
                Log.e(TAG, "NataDBBackup- doAutoBackup - Unknown Backup Type: " + generalParams.getBackupType());
                break;
        }
    }

    void backupSucceedGoogleDrive(final Context context, final boolean isAutoBackup){
        backupSucceed(context, isAutoBackup, "Google Drive");
    }

    void backupSucceedExternalDrive(final Context context, final boolean isAutoBackup){
        backupSucceed(context, isAutoBackup, "External Drive");
    }

    private void backupSucceed(final Context context, final boolean isAutoBackup, final String val){
        storeBackupTime(context);

        // An automatic Drive backup gives "Auto Backup On Google Drive"; a manual external one
        // gives "Backup On External Drive".
        final String label = (isAutoBackup ? "Auto " : "") + "Backup On " + val;
        Log.i(TAG, label);
        NataAnalytics.sendEvent(context, ANALYTICS_CATEGORY, label);
    }

    private void storeBackupTime(final Context context){
        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        // Wall-clock time of the last success; isBackupNeeded compares against it.
        editor.putLong(BACKUP_TIME_KEY, System.currentTimeMillis());
        editor.apply();
    }

    private void storeBackupLastModifiedTime(final Context context, long lastModifiedTime){
        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(BACKUP_TIME_LAST_MODIFIED_KEY, lastModifiedTime);
        editor.apply();
    }

    private long getBackupLastModifiedTime(final Context context){
        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // 0 when never stored.
        return prefs.getLong(BACKUP_TIME_LAST_MODIFIED_KEY, 0);
    }

    /**
     * Runs four checks in order and returns false at the first that fails: the backup type is not
     * NONE, the subscription is active or the user is permanent, the database file changed since
     * the last due backup, and the last success is older than 25 hours.
     */
    public boolean isBackupNeeded(final Context context){
        final NataGeneralParams generalParams = NataGeneralParams.getInstance(context);
        if (generalParams.getBackupType() == NataDBBackupType.NONE){
            Log.i(TAG, "Backup is OFF.");
            return false;
        }

        final NataInAppBilling app = NataInAppBilling.getInstance(context);
        if (!app.isSubscriptionActiveOrPermanentUser(context)) {
            Log.i(TAG, "No Subscription, Backup is Skipped.");
            return false;
        }

        final File file = context.getDatabasePath("Nata.db");
        // File.lastModified() gives 0 for a missing file, which matches the stored default of 0,
        // so a missing database is reported as unchanged.
        final long lastModified = file.lastModified();
        final long lastModifiedBkp = getBackupLastModifiedTime(context);
        Log.i(TAG, "File modified @     : " + SIMPLE_DATE_FORMAT.format(new Date(lastModified)));
        Log.i(TAG, "File last modified @: " + SIMPLE_DATE_FORMAT.format(new Date(lastModifiedBkp)));

        //If last modified time changes means that data have been modified -> we need to backup
        if (lastModified == lastModifiedBkp) {
            Log.i(TAG, "DB file NOT changed, Backup is Skipped.");
            return false;
        }

        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        final long lastBackupTime = prefs.getLong(BACKUP_TIME_KEY, 0);
        final long currentTime = System.currentTimeMillis();

        // Also true when no backup time was stored (0). With the last success 24 hours ago, 24 >
        // 25 fails and nothing is due; at 26 hours a backup is due.
        final boolean isNeeded = (lastBackupTime == 0 || ((currentTime - BACKUP_VALID_DURATION) > lastBackupTime));
        // Stored only when a backup is due, so a refused change is seen again by later checks.
        if (isNeeded) {
            storeBackupLastModifiedTime(context, lastModified);
        }
        return isNeeded;
    }
}

/*
 * Decides how the app may be used, whether licensed, free with light or heavy ads, with or without
 * warnings, or blocked, from the days since install and the day thresholds delivered with
 * Firestore data. A singleton loads its state from SharedPreferences into the shared
 * localInstallInfo field. getAndUpdateWorkMode returns the stored mode at once and, once the last
 * check is old enough, starts a thread that stamps the check time and starts an
 * InstallCheckerFirestore read, passing itself as listener. firestoreDataReceived then recomputes
 * the mode, builds the user message, may switch off database backup, and writes the state back
 * only when a value changed.
 */
package com.dordarel.nata.install;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.dordarel.nata.R;
import com.dordarel.nata.common.NataGeneralParams;
import com.dordarel.nata.dbbackup.NataDBBackup;
import com.dordarel.nata.dbbackup.NataDBBackupType;

import java.util.Date;

import javax.annotation.Nonnull;

public class NataInstallChecker implements FirestoreDataListener {
    private static final boolean DEBUG_SIMULATE = false;
    private static final String TAG = "NataInstallChecker";

    private NataInstallChecker() {
    }

    private static final String PREFS_NAME = "NataInstallCheckerPrefsFile";

    private static final String PREFS_INSTALL_TIME_MILLIS_KEY = "INSTALL_TIME_MILLIS";
    private static final String PREFS_LAST_CHECK_TIME_MILLIS_KEY = "LAST_CHECK_TIME_MILLIS";
    private static final String PREFS_FREE_PERIOD_MESSAGE_KEY = "FREE_PERIOD_MESSAGE";
    private static final String PREFS_WORK_MODE_KEY = "WORK_MODE";

    /**
     * Compared with a strict greater-than against truncated whole days, so a new read starts only
     * after two full days. For example, 47 hours since the last check gives 1 day, and no read
     * starts.
     */
    private static final int CHECK_AFTER_DAYS = 1;

    /**
     * Holder idiom: the instance is built on the first getInstance call, and the JVM's class
     * initialisation makes that creation happen once even across threads.
     */
    private static final class NataInstallCheckerHolder {
        private static final NataInstallChecker instance = new NataInstallChecker();
    }

    public static NataInstallChecker getInstance() {
        return NataInstallCheckerHolder.instance;
    }

    /**
     * Reloads the shared state, persists LICENCED only if the mode differs, then reports the
     * licence through InstallCheckerFirestore on a background thread so the caller is not blocked.
     */
    public void updateLicenced(Activity activity) {
        localInstallInfo = loadLocalInstallInfo(activity);
        if (localInstallInfo.getWorkMode() != NataWorkMode.LICENCED) {
            localInstallInfo.setWorkMode(NataWorkMode.LICENCED);
            updateLocalInstallInfo(activity, localInstallInfo);
            Log.i(TAG, "Update WorkMode to LICENCED");
        }
        InstallCheckerFirestore installCheckerFirestore = new InstallCheckerFirestore(activity, this, localInstallInfo);
        new Thread(()-> installCheckerFirestore.updateLicenced(activity)).start();
    }

    /**
     * Reads the stored preferences each time rather than the cached field; on first use this also
     * creates and saves a new record.
     */
    public NataWorkMode getWorkMode(Activity activity) {
        return loadLocalInstallInfo(activity).getWorkMode();
    }

    public String getFreePeriodMessage(Activity activity) {
        return loadLocalInstallInfo(activity).getFreePeriodMessage();
    }

    /**
     * Builds a fake state with thresholds 50/60/70/80 and a day count inside each mode's range, so
     * each message path can be exercised. For example, FREE_HEAVY_ADS_AND_WARNING uses day 75,
     * giving a warning of 80 - 75 = 5 days until blocking. It still runs handleWorkModeState, so
     * the heavy-ad modes switch off the real backup setting.
     */
    private LocalInstallInfo debugSimulateWorkMode(Context context, NataWorkMode simulatedWorkMode) {
        LocalInstallInfo localInstallInfo = new LocalInstallInfo();
        int daysFromInstall;
        FirestoreCommonInstallRules firestoreCommonInstallRules = new FirestoreCommonInstallRules();
        localInstallInfo.setWorkMode(simulatedWorkMode);
        firestoreCommonInstallRules.setNumberOfDaysForFreeA_LightAds(50);
        firestoreCommonInstallRules.setNumberOfDaysForFreeB_LightAdsAndWarning(60);
        firestoreCommonInstallRules.setNumberOfDaysForFreeC_HeavyAds(70);
        firestoreCommonInstallRules.setNumberOfDaysForFreeD_HeavyAdsAndWarning(80);
        switch (simulatedWorkMode) {
            case LICENCED:
            case INIT:
            case FREE_LIGHT_ADS:
                return localInstallInfo;
            case FREE_LIGHT_ADS_AND_WARNING:
                daysFromInstall = 55;
                break;
            case FREE_HEAVY_ADS:
                daysFromInstall = 65;
                break;
            case FREE_HEAVY_ADS_AND_WARNING:
                daysFromInstall = 75;
                break;
            case BLOCKED:
                daysFromInstall = 85;
                break;
            default:
                daysFromInstall = 0;
        }
        handleWorkModeState(context, localInstallInfo, daysFromInstall, firestoreCommonInstallRules);
        return localInstallInfo;
    }

    /**
     * This function:
     * 1. Reads last check (Time of last install info from Firestore)
     * 2. Calculate number of days from last info update
     * 3. If needed, spread off a thread to read install information from Firestore.
     *
     * @param activity the calling activity.
     * @return the current work mode
     */
    public NataWorkMode getAndUpdateWorkMode(Activity activity) {

        // The field is replaced on every call and is shared with the thread started below and with
        // firestoreDataReceived. The returned mode is the stored one, so a result from Firestore
        // shows only on a later call.
        localInstallInfo = loadLocalInstallInfo(activity);
        if (isNeedToReadFromFirebase()) {
            Log.i(TAG, "Calling to readAndUpdateFirebase");
            new Thread(() -> readAndUpdateFirebase(activity)).start();
        }
        Log.i(TAG, "Current WorkMode: " + localInstallInfo.getWorkMode());
        return localInstallInfo.getWorkMode();
    }

    /**
     * In-memory copy of the persisted install state. Each setter raises needToUpdate when the new
     * value differs, and only resetNeedToUpdate clears it, so callers can skip a write when
     * nothing changed.
     */
    static class LocalInstallInfo {
        private long installTimeMillis;
        private long lastCheckTimeMillis;
        private NataWorkMode workMode;
        private String freePeriodMessage;
        private boolean needToUpdate = false;

        void setInstallTimeMillis(long installTimeMillis) {
            if (this.installTimeMillis != installTimeMillis) {
                needToUpdate = true;
                Log.w(TAG, "Update Internal Install Time Millis !!!");
            }
            this.installTimeMillis = installTimeMillis;
        }

        void setFreePeriodMessage(String freePeriodMessage) {
            // A fresh object holds null, so its first set always raises the flag, even with an
            // empty string.
            needToUpdate |= this.freePeriodMessage == null || !this.freePeriodMessage.equals(freePeriodMessage);
            this.freePeriodMessage = freePeriodMessage;
        }

        @Override
        public String toString() {
            return "Work Mode: " + workMode +
                    ", install Time: " + new Date(installTimeMillis) +
                    ", Update Time: " + new Date(lastCheckTimeMillis) +
                    ", Free Period Message: " + freePeriodMessage;
        }

        String getFreePeriodMessage() {
            return freePeriodMessage;
        }

        long getInstallTimeMillis() {
            return installTimeMillis;
        }

        long getLastCheckTimeMillis() {
            return lastCheckTimeMillis;
        }

        NataWorkMode getWorkMode() {
            return workMode;
        }

        boolean isNeedToUpdate() {
            return needToUpdate;
        }

        void resetNeedToUpdate() {
            needToUpdate = false;
        }

        void setLastCheckTimeMillis(long lastCheckTimeMillis) {
            needToUpdate |= this.lastCheckTimeMillis != lastCheckTimeMillis;
            this.lastCheckTimeMillis = lastCheckTimeMillis;
        }

        void setWorkMode(NataWorkMode workMode) {
            needToUpdate |= this.workMode != workMode;
            this.workMode = workMode;
        }
    }

    private LocalInstallInfo localInstallInfo;

    @Nonnull
    private static LocalInstallInfo loadLocalInstallInfo(@Nonnull Context context) {
        try {
            PackageManager p = context.getPackageManager();
            PackageInfo packageInfo = p.getPackageInfo(context.getPackageName(), 0);
            // The package manager's install time is only logged. The stored install time is what
            // the work mode is computed from, and a lookup failure is logged and ignored.
            int daysFromInstall = getDaysFromToNow(packageInfo.firstInstallTime);
            Log.i(TAG, "Installed " + daysFromInstall + " before");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, ": ", e);
        }
        LocalInstallInfo localInstallInfo = new LocalInstallInfo();
        SharedPreferences settings =
                context.getSharedPreferences(PREFS_NAME,
                        Context.MODE_PRIVATE);

        // Loading into a new object raises needToUpdate for any non-default value, so the flag
        // means nothing until firestoreDataReceived resets it.
        localInstallInfo.setInstallTimeMillis(settings.getLong(PREFS_INSTALL_TIME_MILLIS_KEY, 0));
        localInstallInfo.setLastCheckTimeMillis(settings.getLong(PREFS_LAST_CHECK_TIME_MILLIS_KEY, 0));
        localInstallInfo.setFreePeriodMessage(settings.getString(PREFS_FREE_PERIOD_MESSAGE_KEY, ""));
        // valueOf throws IllegalArgumentException for a stored name that is not a constant, so
        // renaming NataWorkMode constants breaks existing preferences. INIT is used when no mode
        // is stored.
        localInstallInfo.setWorkMode(NataWorkMode.valueOf(
                settings.getString(PREFS_WORK_MODE_KEY, NataWorkMode.INIT.toString())));
        // A zero install time means no record exists. The current time becomes the install time,
        // and last check 0 makes the next elapsed-days test measure from the epoch, so the first
        // getAndUpdateWorkMode starts a read.
        if (localInstallInfo.getInstallTimeMillis() == 0) {
            Log.i(TAG, "Creating new Local Install Info");
            localInstallInfo.setInstallTimeMillis(System.currentTimeMillis());
            localInstallInfo.setLastCheckTimeMillis(0L);
            localInstallInfo.setFreePeriodMessage("");
            updateLocalInstallInfo(context, localInstallInfo);
        }
        Log.i(TAG, "Local Install Info: " + localInstallInfo);
        return localInstallInfo;
    }

    /**
     * All four fields are written together. apply() updates the in-memory preferences at once and
     * writes to disk asynchronously.
     */
    private static void updateLocalInstallInfo(@Nonnull Context context, @Nonnull LocalInstallInfo localInstallInfo) {
        Log.i(TAG, "Update Local Install Info");
        SharedPreferences settings =
                context.getSharedPreferences(PREFS_NAME,
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putLong(PREFS_INSTALL_TIME_MILLIS_KEY, localInstallInfo.getInstallTimeMillis());
        editor.putLong(PREFS_LAST_CHECK_TIME_MILLIS_KEY, localInstallInfo.getLastCheckTimeMillis());
        editor.putString(PREFS_FREE_PERIOD_MESSAGE_KEY, localInstallInfo.getFreePeriodMessage());
        editor.putString(PREFS_WORK_MODE_KEY, localInstallInfo.getWorkMode().toString());
        // Apply the edits!
        editor.apply();
    }

    private boolean isNeedToReadFromFirebase() {
        // Needs localInstallInfo to have been loaded by the caller first; here
        // getAndUpdateWorkMode does that.
        int daysFromCheck = getDaysFromToNow(localInstallInfo.getLastCheckTimeMillis());
        Log.i(TAG, "daysFromCheck: " + daysFromCheck);
        return daysFromCheck > NataInstallChecker.CHECK_AFTER_DAYS;
    }

    private void readAndUpdateFirebase(Activity activity) {
        // Runs on the worker thread. The check time is stamped and saved before the read starts,
        // so calls made during the next interval start no further reads even if this one never
        // delivers data.
        localInstallInfo.setLastCheckTimeMillis(System.currentTimeMillis());
        updateLocalInstallInfo(activity, localInstallInfo);
        InstallCheckerFirestore installCheckerFirestore = new InstallCheckerFirestore(activity, this, localInstallInfo);
        installCheckerFirestore.startReadAndUpdate(activity);
    }

    @Override
    public void firestoreDataReceived(Context context, @Nonnull FirestoreData firestoreData) {
        FirestoreCommonInstallRules firestoreCommonInstallRules = firestoreData.getCommonInstallRules();
        FirestoreUserData firestoreUserData = firestoreData.getUserData();
        FirestoreInstallInfo firestoreInstallInfo = firestoreData.getInstallInfo();

        Log.i(TAG, "NumberOfDaysForFreeA_LightAds:           " + firestoreCommonInstallRules.getNumberOfDaysForFreeA_LightAds());
        Log.i(TAG, "NumberOfDaysForFreeB_LightAdsAndWarning: " + firestoreCommonInstallRules.getNumberOfDaysForFreeB_LightAdsAndWarning());
        Log.i(TAG, "NumberOfDaysForFreeC_HeavyAds:           " + firestoreCommonInstallRules.getNumberOfDaysForFreeC_HeavyAds());
        Log.i(TAG, "NumberOfDaysForFreeD_HeavyAdsAndWarning: " + firestoreCommonInstallRules.getNumberOfDaysForFreeD_HeavyAdsAndWarning());

        Log.i(TAG, "Email:                                   " + firestoreUserData.getEmail());
        Log.i(TAG, "UserAndroidId:                           " + firestoreInstallInfo.getUserAndroidId());
        Log.i(TAG, "InstallTime:                             " + firestoreInstallInfo.getInstallTimeMillis() + " (" + new Date(firestoreInstallInfo.getInstallTimeMillis()) + ")");

        int daysFromInstall = getDaysFromToNow(localInstallInfo.getInstallTimeMillis());
        NataWorkMode workMode = calcWorkMode(firestoreCommonInstallRules, daysFromInstall);
        // Clears the flags raised while loading, so the write at the end depends only on changes
        // made in this method.
        localInstallInfo.resetNeedToUpdate();
        localInstallInfo.setInstallTimeMillis(firestoreInstallInfo.getInstallTimeMillis());
        localInstallInfo.setWorkMode(workMode);
        handleWorkModeState(context, localInstallInfo, daysFromInstall, firestoreCommonInstallRules);
        Log.i(TAG, "Work Mode:                               " + localInstallInfo.getWorkMode());
        Log.i(TAG, "freePeriodMessage:\n" + localInstallInfo.getFreePeriodMessage());
        if (localInstallInfo.isNeedToUpdate()) {
            updateLocalInstallInfo(context, localInstallInfo);
        }
    }

    /**
     * Leaves the message unchanged when the first threshold is 0, the case in which calcWorkMode
     * disables the schedule.
     */
    private void handleWorkModeMessageLightAdsAndWarning(
            @Nonnull Context context,
            @Nonnull LocalInstallInfo localInstallInfo,
            int daysFromInstall,
            @Nonnull FirestoreCommonInstallRules firestoreCommonInstallRules,
            NataDBBackupType currentBackupType) {

        if (firestoreCommonInstallRules.getNumberOfDaysForFreeA_LightAds() == 0) {
            return;
        }

        String usingNataForDaysMsg =
                context.getString(R.string.install_using_nata_for_days,
                        context.getString(R.string.app_name), daysFromInstall) + "\n"
                        + context.getString(R.string.install_continue_work_buy_subscription);
        // The backup-stop notice is added only while backup is on and the heavy-ads day is still
        // ahead. For example, with threshold C = 70 on day 55 it reports 15 days.
        if (currentBackupType != NataDBBackupType.NONE) {
            int daysUntilBackupStopMsg = firestoreCommonInstallRules.getNumberOfDaysForFreeC_HeavyAds() - daysFromInstall;
            if (daysUntilBackupStopMsg > 0) {
                String backupStopMsg =
                        context.getString(R.string.install_backup_stop, daysUntilBackupStopMsg);
                usingNataForDaysMsg = usingNataForDaysMsg + "\n" + backupStopMsg;
            }
        }
        localInstallInfo.setFreePeriodMessage(usingNataForDaysMsg);
    }

    private void handleWorkModeMessageHeavyAd(
            @Nonnull Context context,
            @Nonnull LocalInstallInfo localInstallInfo,
            int daysFromInstall) {

        String usingNataForDaysMsg =
                context.getString(R.string.install_using_nata_for_days,
                        context.getString(R.string.app_name), daysFromInstall) + "\n"
                        + context.getString(R.string.install_continue_work_buy_subscription);
        localInstallInfo.setFreePeriodMessage(usingNataForDaysMsg);
    }

    private void handleWorkModeMessageHeavyAdsAndWarning(
            @Nonnull Context context,
            @Nonnull LocalInstallInfo localInstallInfo,
            int daysFromInstall,
            @Nonnull FirestoreCommonInstallRules firestoreCommonInstallRules) {

        String appName = context.getString(R.string.app_name);
        // For example, with threshold D = 80 on day 75 this gives 5. At zero or below no blocking
        // notice is added.
        int daysUntilFreezing = firestoreCommonInstallRules.getNumberOfDaysForFreeD_HeavyAdsAndWarning() - daysFromInstall;
        String usingNataForDaysMsg =
                context.getString(R.string.install_using_nata_for_days, appName, daysFromInstall) + "\n"
                        + context.getString(R.string.install_continue_work_buy_subscription);
        if (daysUntilFreezing > 0) {
            String backupStopMsg =
                    context.getString(R.string.install_will_be_blocked, daysUntilFreezing, appName);
            usingNataForDaysMsg = usingNataForDaysMsg + "\n" + backupStopMsg;
        }
        localInstallInfo.setFreePeriodMessage(usingNataForDaysMsg);
    }

    private void handleWorkModeMessageLimited(
            @Nonnull Context context,
            @Nonnull LocalInstallInfo localInstallInfo,
            int daysFromInstall) {

        String appName = context.getString(R.string.app_name);
        String usingNataForDaysMsg =
                context.getString(R.string.install_using_nata_for_days, appName, daysFromInstall) + "\n"
                        + context.getString(R.string.install_nata_is_limited, appName);
        usingNataForDaysMsg = usingNataForDaysMsg + "\n"
                + context.getString(R.string.install_continue_work_buy_subscription);
        localInstallInfo.setFreePeriodMessage(usingNataForDaysMsg);
    }

    /**
     * Sets the message for the current mode: LICENCED, INIT and FREE_LIGHT_ADS clear it, and the
     * other modes build their text from the day count and thresholds. Both heavy-ad modes switch
     * backup off.
     */
    private void handleWorkModeState(
            @Nonnull Context context,
            @Nonnull LocalInstallInfo localInstallInfo,
            int daysFromInstall,
            @Nonnull FirestoreCommonInstallRules firestoreCommonInstallRules) {

        NataDBBackupType currentBackupType = NataGeneralParams.getInstance(context).getBackupType();
        NataWorkMode workMode = localInstallInfo.getWorkMode();
        switch (workMode) {
            case FREE_LIGHT_ADS:
            case LICENCED:
            case INIT:
                localInstallInfo.setFreePeriodMessage("");
                break;
            case FREE_LIGHT_ADS_AND_WARNING:
                handleWorkModeMessageLightAdsAndWarning(
                        context, localInstallInfo, daysFromInstall, firestoreCommonInstallRules, currentBackupType);
                break;
            case FREE_HEAVY_ADS:
            case FREE_HEAVY_ADS_AND_WARNING:
                // Backup is turned off once heavy ads start
                if (currentBackupType != NataDBBackupType.NONE) {
                    // The backup type is set to NONE through NataGeneralParams, and NataDBBackup's
                    // handleBroadcastReceiver is called with false. Both happen only when backup
                    // was on, so repeated calls change nothing more.
                    NataGeneralParams.getInstance(context).setBackupType(
                            NataDBBackupType.NONE, true);
                    NataDBBackup.getInstance().handleBroadcastReceiver(
                            context, false);
                }
                if (workMode == NataWorkMode.FREE_HEAVY_ADS) {
                    handleWorkModeMessageHeavyAd(context, localInstallInfo, daysFromInstall);
                } else if (firestoreCommonInstallRules.getNumberOfDaysForFreeC_HeavyAds() == 0) {
                    handleWorkModeMessageHeavyAd(context, localInstallInfo, daysFromInstall);
                } else {
                    handleWorkModeMessageHeavyAdsAndWarning(
                            context, localInstallInfo, daysFromInstall, firestoreCommonInstallRules);
                }
                break;
            case BLOCKED:
                handleWorkModeMessageLimited(context, localInstallInfo, daysFromInstall);
                break;
        }

    }

    /**
     * Thresholds are cumulative day counts, tested in ascending order with inclusive bounds. With
     * 50/60/70/80: days up to 50 give FREE_LIGHT_ADS, 51–60 the light warning, 61–70 heavy ads,
     * 71–80 the heavy warning, and 81 or more BLOCKED. It never returns LICENCED or INIT.
     */
    private NataWorkMode calcWorkMode(
            @Nonnull FirestoreCommonInstallRules firestoreCommonInstallRules, int daysFromInstall) {
        int numberOfDaysForFreeA_LightAds = firestoreCommonInstallRules.getNumberOfDaysForFreeA_LightAds();
        int numberOfDaysForFreeB_LightAdsAndWarning = firestoreCommonInstallRules.getNumberOfDaysForFreeB_LightAdsAndWarning();
        int numberOfDaysForFreeC_HeavyAds = firestoreCommonInstallRules.getNumberOfDaysForFreeC_HeavyAds();
        int numberOfDaysForFreeD_HeavyAdsAndWarning = firestoreCommonInstallRules.getNumberOfDaysForFreeD_HeavyAdsAndWarning();
        Log.i(TAG, "Days From Install:                       " + daysFromInstall);
        // A first threshold of 0 turns the schedule off, and every day count gives light ads.
        if (numberOfDaysForFreeA_LightAds == 0) {
            return NataWorkMode.FREE_LIGHT_ADS;
        }
        if (daysFromInstall <= numberOfDaysForFreeA_LightAds) {
            return NataWorkMode.FREE_LIGHT_ADS;
        } else if (daysFromInstall <= numberOfDaysForFreeB_LightAdsAndWarning) {
            return NataWorkMode.FREE_LIGHT_ADS_AND_WARNING;
        } else if (numberOfDaysForFreeC_HeavyAds == 0) {
            return NataWorkMode.FREE_HEAVY_ADS;
        } else if (daysFromInstall <= numberOfDaysForFreeC_HeavyAds) {
            return NataWorkMode.FREE_HEAVY_ADS;
        } else if (daysFromInstall <= numberOfDaysForFreeD_HeavyAdsAndWarning) {
            return NataWorkMode.FREE_HEAVY_ADS_AND_WARNING;
        } else {
            return NataWorkMode.BLOCKED;
        }
    }

    /**
     * Integer division truncates to whole elapsed days, so 36 hours gives 1. A time in the future
     * gives 0 or a negative count, and time 0 gives the days since the epoch.
     */
    private static int getDaysFromToNow(long time) {
        long nowInMillis = System.currentTimeMillis();
        return (int) ((nowInMillis - time) / (1000L * 60 * 60 * 24));
    }
}

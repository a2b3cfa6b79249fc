/*
 * Backup agent that registers one shared-preferences helper, so the platform backup service saves
 * and restores the preferences file named FIRST_USE_TIME_MILLIS under the key nata_prefs. The
 * callbacks defer to the helper framework and only add logging.
 */
package com.dordarel.nata.backup;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;

public class NataBackupAgent extends BackupAgentHelper {

    private static final String TAG = "NataBackupAgent";

    private static final String NATA_PREFS_BACKUP_KEY = "nata_prefs";

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate");
        // The second argument is a preferences file name, so this agent covers only that file.
        SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this, "FIRST_USE_TIME_MILLIS");
        addHelper(NATA_PREFS_BACKUP_KEY, helper);
    }

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {
        // super must run so the registered helper writes its data; the log line follows.
        super.onBackup(oldState, data, newState);
        Log.i(TAG, "onBackup");
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
        super.onRestore(data, appVersionCode, newState);
        Log.i(TAG, "onRestore");
    }
}

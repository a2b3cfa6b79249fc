/*
 * Runs as a WorkManager task that asks NataDBBackup whether an automatic backup is due and, only
 * when it is, starts that backup with the application context.
 */
package com.dordarel.nata.dbbackup;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class NataDBBackupWorker extends Worker {

    private static final String TAG = "NataDBBackupWorker";

    public NataDBBackupWorker(@NonNull Context context,
                              @NonNull WorkerParameters workerParams) {
        super(context, workerParams);

        Log.i(TAG, "Worker is Ready.");
    }

    @NonNull
    @Override
    public Result doWork() {

        Log.i(TAG, "In doWork");

        Context ctx = getApplicationContext();
        if (NataDBBackup.getInstance().isBackupNeeded(ctx)) {
            Log.i(TAG, "Calling to doAutoBackup ...");
            NataDBBackup.getInstance().doAutoBackup(ctx);
        }
        // Success is reported whether or not a backup ran, so WorkManager does not retry this run.
        return Result.success();
    }
}

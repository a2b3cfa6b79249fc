/*
 * Turns on the daily scheduled backup to a folder chosen on removable storage, then runs the
 * enqueued WorkManager job once by hand. It checks that the job writes no backup for a user
 * without a subscription and stays enqueued afterwards, and that unchecking the box cancels it.
 */
package com.dordarel.nata.dbbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.work.WorkInfo;
import androidx.work.impl.WorkManagerImpl;

import com.dordarel.nata.R;
import com.dordarel.nata.dbbackup.external.NataDBBackupExternalStorageTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class NataDBBackupWorkerTest {
    @Rule
    public TemporaryFolder device = new TemporaryFolder();

    @Test
    public void theDailyWorkerRunsAndAnUnpaidUserGetsNoAutomaticBackup() throws Exception {
        NataDBBackupRestoreActivity screen = NataDBBackupExternalStorageTest.open();
        File card = device.newFolder("card");
        NataDBBackupExternalStorageTest.choose(screen, R.id.backup_and_restore_select_folder, "1234-ABCD", card, "");
        screen.findViewById(R.id.enable_scheduled_on_external_drive_checkbox).performClick();
        WorkManagerImpl workManager = WorkManagerImpl.getInstance(screen);
        // The checkbox enqueues the job under the NataDBBackup tag; the test takes the first one
        // found.
        WorkInfo work = workManager.getWorkInfosByTag("NataDBBackup").get().get(0);
        assertEquals(WorkInfo.State.ENQUEUED, work.getState());

        // The day's run, as WorkManager starts it once charging, online and battery not low.
        AtomicBoolean ran = new AtomicBoolean();
        // The processor calls this listener when the job's execution ends, whatever its result.
        workManager.getProcessor().addExecutionListener((id, reschedule) -> ran.set(true));
        // startWork runs the job now, without waiting for its constraints to be met.
        workManager.startWork(work.getId().toString());
        // Pumps the main looper for up to about 10 seconds until the run ends.
        for (int i = 0; i < 1000 && !ran.get(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(ran.get());
        // Back to ENQUEUED after running, ready for the next day's run.
        assertEquals(WorkInfo.State.ENQUEUED, workManager.getWorkInfoById(work.getId()).get().getState());
        assertFalse(new File(card, NataDBBackup.getBackupFolderName(screen)).exists());

        screen.findViewById(R.id.enable_scheduled_on_external_drive_checkbox).performClick();
        assertEquals(WorkInfo.State.CANCELLED, workManager.getWorkInfoById(work.getId()).get().getState());
    }
}

/*
 * Checks that the manifest names NataBackupAgent as the backup agent, then drives one backup and
 * one restore through it; the test passes when neither throws. The backup has no old state, and
 * the restore feeds one shared-preferences entity.
 */
package com.dordarel.nata.backup;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import com.dordarel.nata.AppHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;

/** The framework's file copy inside SharedPreferencesBackupHelper is native, which Robolectric leaves out: this runs the agent's part. */
@RunWith(RobolectricTestRunner.class)
public class NataBackupAgentTest {
    /**
     * Holds the backup state file; JUnit creates the folder before the test and deletes it after.
     */
    @Rule
    public TemporaryFolder device = new TemporaryFolder();

    @Test
    public void theSystemBacksUpAndRestoresThroughTheAppsAgent() throws Exception {
        Context app = AppHost.startAfterWizard().getApplicationContext();
        assertEquals(NataBackupAgent.class.getName(), app.getApplicationInfo().backupAgentName);
        NataBackupAgent agent = Robolectric.buildBackupAgent(NataBackupAgent.class).create().get();
        // One empty file, opened for reading and writing, is the new-state descriptor for both
        // calls.
        ParcelFileDescriptor state = ParcelFileDescriptor.open(device.newFile(), ParcelFileDescriptor.MODE_READ_WRITE);
        // A null old state is what the system passes on a first backup.
        agent.onBackup(null, BackupDataOutputFactory.newInstance(), state);
        // The restore uses app version 1 and a single entity whose key joins a preferences name
        // and a key with a colon.
        agent.onRestore(BackupDataInputBuilder.newBuilder()
                .addEntity(BackupDataEntity.create("nata_prefs:FIRST_USE_TIME_MILLIS", "<map />")).build(), 1, state);
    }
}

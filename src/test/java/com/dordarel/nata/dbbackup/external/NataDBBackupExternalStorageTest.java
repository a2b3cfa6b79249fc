/*
 * Tests backup to and restore from a folder on removable storage through
 * NataDBBackupRestoreActivity, with StorageDocumentsProvider mapping tree URIs onto temporary
 * folders of this machine. open() and choose() are public and reused by the worker and Google
 * Drive tests: open() registers the provider and reaches the backup screen from the menu, and
 * choose() answers the folder chooser. backups() reads written files straight from disk, and
 * pick() restores a named file through the restore list. The tests cover plain and encrypted
 * backups, refused folders, two backups in one minute, keeping the three newest, other devices'
 * backups, non-database files and locked controls.
 */
package com.dordarel.nata.dbbackup.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.dordarel.nata.AppHost;
import com.dordarel.nata.R;
import com.dordarel.nata.clients.Client;
import com.dordarel.nata.db.NataDB;
import com.dordarel.nata.dbbackup.NataDBBackup;
import com.dordarel.nata.dbbackup.NataDBBackupRestoreActivity;
import com.dordarel.nata.menu.MenuActivity;
import com.dordarel.nata.menu.MenuActivityPhone;
import com.dordarel.nata.stubs.StorageDocumentsProvider;
import com.google.android.material.navigation.NavigationView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class NataDBBackupExternalStorageTest {
    @Rule
    public TemporaryFolder device = new TemporaryFolder();

    /** The app's start, then the menu's Backup & restore entry; the device's storage documents provider is in place. */
    public static NataDBBackupRestoreActivity open() throws Exception {
        // Registers StorageDocumentsProvider under its authority so the tree URIs that choose()
        // hands back can be read through the content resolver; this must happen before the screen
        // uses a chosen folder.
        ProviderInfo info = new ProviderInfo();
        info.authority = StorageDocumentsProvider.AUTHORITY;
        Robolectric.buildContentProvider(StorageDocumentsProvider.class).create(info);
        MenuActivityPhone menu = (MenuActivityPhone) AppHost.startAfterWizard();
        menu.onNavigationItemSelected(((NavigationView) menu.findViewById(R.id.navigation_view)).getMenu()
                .findItem(R.id.navigation_backup_and_restore));
        return (NataDBBackupRestoreActivity) AppHost.next(menu);
    }

    /** Clicks {@code button}; the system folder chooser hands back {@code path} on storage {@code root}, a folder of this machine. */
    public static void choose(Activity screen, int button, String root, File folder, String path) {
        screen.findViewById(button).performClick();
        // The click must start the system folder chooser; its intent is taken off the queue and
        // answered with RESULT_OK and a tree URI, as the chooser would. Example: root "1234-ABCD",
        // folder card and path "" give the tree of card itself.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, chooser.getAction());
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(StorageDocumentsProvider.tree(root, folder, path)));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Lists the backup folder inside card, sorted by path so the dated names come out oldest
     * first; the folder must exist, as listFiles gives null otherwise.
     */
    private static File[] backups(Context context, File card) {
        File[] files = new File(card, NataDBBackup.getBackupFolderName(context)).listFiles();
        java.util.Arrays.sort(files);
        return files;
    }

    /** Opens the restore list from the backup screen and picks the file named {@code name}. */
    private static Activity pick(Activity screen, String name) {
        screen.findViewById(R.id.restore_from_external_drive).performClick();
        Activity restore = AppHost.next(screen);
        ExpandableListView list = restore.findViewById(R.id.backup_and_restore_expandable_list_view);
        // Relies on group 0 being expanded with its header at flat position 0, so child i sits at
        // position i + 1; every child with the given name is clicked.
        for (int i = 0; i < list.getExpandableListAdapter().getChildrenCount(0); i++) {
            if (((NataDBBackupExternalDriveFile) list.getExpandableListAdapter().getChild(0, i)).getName().equals(name)) {
                list.performItemClick(list.getChildAt(i + 1), i + 1, i);
            }
        }
        // Restore, confirm, then run the main-thread work posted after the confirmation.
        restore.findViewById(R.id.backup_and_restore_restore_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return restore;
    }

    @Test
    public void backsUpPlainAndEncryptedToAFolderAndRestoresAnEarlierFile() throws Exception {
        NataDBBackupRestoreActivity screen = open();
        File card = device.newFolder("card");
        choose(screen, R.id.backup_and_restore_select_folder, "1234-ABCD", card, "");
        // An empty path inside the tree is shown as the root folder.
        assertEquals("Root folder", text(screen, R.id.backup_and_restore_folder));

        // The first backup is plain; ticking the encrypt box makes the second one encrypted.
        screen.findViewById(R.id.backup_now_on_external_drive).performClick();
        assertEquals("OK", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.encrypt_backup_file_checkbox).performClick();
        screen.findViewById(R.id.backup_now_on_external_drive).performClick();
        File[] files = backups(screen, card);
        assertEquals(2, files.length);
        for (File file : files) {
            // Only the .db file is an SQLite file; the encrypted .db.enc is not.
            assertEquals(file.getName().endsWith(".db"), NataDBBackup.isSQLiteFile(file));
        }
        File encrypted = files[0].getName().endsWith(".db.enc") ? files[0] : files[1];

        // A client added after both backups, so a count of 0 after restoring the encrypted one
        // shows the backup's data replaced the current database.
        NataDB db = new NataDB(screen);
        db.clientsAdd(screen, new Client.Builder().firstName("Dana").build());
        assertEquals(1, db.clientsGetAll(screen, false).size());

        // The confirmed restore restarts the app; follow returns the activity it lands on.
        Activity app = AppHost.follow(pick(screen, encrypted.getName()));
        assertTrue(app instanceof MenuActivity);
        assertEquals(0, new NataDB(app).clientsGetAll(app, false).size());
    }

    @Test
    public void refusesTheDeviceStorageAndABackupFileFolderAndAsksForAFolderOnBackupWithoutOne() throws Exception {
        NataDBBackupRestoreActivity screen = open();
        File primary = device.newFolder("primary");
        // The storage root "primary" is refused, both at its top and for a folder under it.
        choose(screen, R.id.backup_and_restore_select_folder, "primary", primary, "");
        assertEquals("Select a folder on the SD card", ShadowToast.getTextOfLatestToast());
        choose(screen, R.id.backup_and_restore_select_folder, "primary", primary, "Download");
        assertEquals("Select a folder on the SD card", ShadowToast.getTextOfLatestToast());
        File card = device.newFolder("card");
        // A folder named like a backup file is refused and no folder is kept.
        new File(card, "Nata-db-2020-01-01_10:00.db").mkdir();
        choose(screen, R.id.backup_and_restore_select_folder, "1234-ABCD", card, "Nata-db-2020-01-01_10:00.db");
        assertEquals("Select the parent folder", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(screen, R.id.backup_and_restore_folder));

        new File(card, "Backups").mkdir();
        // Backing up before any folder is chosen opens the chooser first; the choice is kept and
        // the backup goes into a backup folder under it.
        choose(screen, R.id.backup_now_on_external_drive, "1234-ABCD", card, "Backups");
        assertEquals("Backups", text(screen, R.id.backup_and_restore_folder));
        assertEquals(1, backups(screen, new File(card, "Backups")).length);
    }

    @Test
    public void aSecondBackupWithinTheMinuteGetsAFreeName() throws Exception {
        NataDBBackupRestoreActivity screen = open();
        File card = device.newFolder("card");
        // Choosing the folder from backup-now also makes the first backup, so the next click makes
        // a second one in the same minute, which must not replace the first.
        choose(screen, R.id.backup_now_on_external_drive, "1234-ABCD", card, "");
        screen.findViewById(R.id.backup_now_on_external_drive).performClick();
        assertEquals("OK", ShadowToast.getTextOfLatestToast());
        assertEquals(2, backups(screen, card).length);
    }

    @Test
    public void keepsTheThreeNewestBackups() throws Exception {
        NataDBBackupRestoreActivity screen = open();
        File card = device.newFolder("card");
        File folder = new File(card, NataDBBackup.getBackupFolderName(screen));
        folder.mkdir();
        // Created out of date order; the sort in backups() puts them in date order anyway. Keeping
        // three removes 01, keeps 02 and 03, and the new .db.enc, dated after 2020, sorts last.
        for (String day : new String[]{"02", "01", "03"}) {
            new File(folder, "Nata-db-2020-01-" + day + "_10:00.db").createNewFile();
        }
        choose(screen, R.id.backup_now_on_external_drive, "1234-ABCD", card, "");
        File[] files = backups(screen, card);
        assertEquals(3, files.length);
        assertEquals("Nata-db-2020-01-02_10:00.db", files[0].getName());
        assertEquals("Nata-db-2020-01-03_10:00.db", files[1].getName());
        assertTrue(files[2].getName().endsWith(".db.enc"));
    }

    @Test
    public void listsThisDevicesBackupsUnlessAllAreAskedForAndRefusesAFileThatIsNoDatabase() throws Exception {
        NataDBBackupRestoreActivity screen = open();
        File card = device.newFolder("card");
        File folder = new File(card, NataDBBackup.getBackupFolderName(screen));
        folder.mkdir();
        // Named like a backup but holding plain text, so restoring it must fail.
        Files.write(new File(folder, "Nata-db-2020-01-01_10:00.db").toPath(), "not a database".getBytes());
        // A second folder with the backup prefix; it becomes a list group only when all backups
        // are shown.
        new File(card, NataDBBackup.getBackupFolderPrefix(screen) + "-0A0B0C0D").mkdir();
        choose(screen, R.id.backup_and_restore_select_folder, "1234-ABCD", card, "");
        new NataDB(screen).clientsAdd(screen, new Client.Builder().firstName("Dana").build());

        screen.findViewById(R.id.restore_from_external_drive).performClick();
        Activity restore = AppHost.next(screen);
        ExpandableListView list = restore.findViewById(R.id.backup_and_restore_expandable_list_view);
        // One group by default; showing all adds the other folder, and unchecking returns to one.
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        restore.findViewById(R.id.backup_and_restore_show_all_check_box).performClick();
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        restore.findViewById(R.id.backup_and_restore_show_all_check_box).performClick();
        // Nothing is selected yet, so restore is disabled.
        assertFalse(restore.findViewById(R.id.backup_and_restore_restore_button).isEnabled());
        ShadowLooper.idleMainLooper();
        // Flat position 1 is the first child of group 0, the plain-text file.
        list.performItemClick(list.getChildAt(1), 1, 0);
        restore.findViewById(R.id.backup_and_restore_restore_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Failed to read the backup file.", ShadowToast.getTextOfLatestToast());
        // No restart is started and the database keeps its one client.
        assertNull(AppHost.next(restore));
        assertEquals(1, new NataDB(screen).clientsGetAll(screen, false).size());

        // An empty file is no database either.
        new File(folder, "Nata-db-2020-01-02_10:00.db").createNewFile();
        // Clears earlier toasts so the check below sees the toast of this restore.
        ShadowToast.reset();
        assertNull(AppHost.next(pick(screen, "Nata-db-2020-01-02_10:00.db")));
        assertEquals("Failed to read the backup file.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, new NataDB(screen).clientsGetAll(screen, false).size());
    }

    @Test
    public void anUnpaidInstallPastItsFreeLightPeriodGetsNoBackup() throws Exception {
        // The device's app was installed 65 days ago and its install check already moved it to heavy ads.
        AppHost.context().getSharedPreferences("NataInstallCheckerPrefsFile", Context.MODE_PRIVATE).edit()
                .putLong("INSTALL_TIME_MILLIS", System.currentTimeMillis() - 65 * 86400000L)
                .putLong("LAST_CHECK_TIME_MILLIS", System.currentTimeMillis())
                .putString("WORK_MODE", "FREE_HEAVY_ADS").commit();
        NataDBBackupRestoreActivity screen = open();
        // Past the free period the no-subscription label shows and each listed control, for the
        // external drive and for Google Drive, is disabled; a failing check is labelled with the
        // control's resource entry name.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.backup_and_restore_no_subscription_label_external_drive).getVisibility());
        for (int id : new int[]{R.id.encrypt_backup_file_checkbox, R.id.backup_and_restore_select_folder,
                R.id.enable_scheduled_on_external_drive_checkbox, R.id.backup_now_on_external_drive,
                R.id.restore_from_external_drive, R.id.backup_and_restore_select_user,
                R.id.enable_scheduled_on_google_drive_checkbox, R.id.backup_now_on_google_drive, R.id.restore_from_google_drive}) {
            assertFalse(screen.getResources().getResourceEntryName(id), screen.findViewById(id).isEnabled());
        }
    }
}

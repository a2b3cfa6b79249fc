/*
 * Tests backup to and restore from Google Drive through NataDBBackupRestoreActivity, with accounts
 * from ShadowDeviceAccountManager and the Drive files ReplacementServers keeps per account.
 * signIn() reuses the external-storage test's open(), grants the requested permission and answers
 * the account picker. backUp() and restore() press the screen's buttons and wait out its dialogs,
 * restarted() follows the app's restart, and backups() and put() read and seed the Drive. The
 * tests cover plain and encrypted uploads with a restore, other devices' backups listed only when
 * all are shown, a file that is no database, keeping the three newest and an account the device
 * does not hold.
 */
package com.dordarel.nata.dbbackup.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.dordarel.nata.AppHost;
import com.dordarel.nata.R;
import com.dordarel.nata.ShadowDeviceAccountManager;
import com.dordarel.nata.clients.Client;
import com.dordarel.nata.db.NataDB;
import com.dordarel.nata.dbbackup.NataDBBackup;
import com.dordarel.nata.dbbackup.NataDBBackupRestoreActivity;
import com.dordarel.nata.dbbackup.external.NataDBBackupExternalStorageTest;
import com.dordarel.nata.menu.MenuActivity;
import com.dordarel.nata.stubs.ReplacementServers;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceAccountManager.class)
public class NataDBBackupGoogleDriveRestTest {
    /**
     * The one account placed on the device before each test; backups() and put() work on its
     * Drive.
     */
    static final String ACCOUNT = "dana.salon@example.com";

    /** The device holds the user's Google account. */
    @Before
    public void device() {
        // Adds it as a Google-type account, so signing in with it passes the device's account
        // check.
        shadowOf(AccountManager.get(AppHost.context())).addAccount(new Account(ACCOUNT, "com.google"));
    }

    /**
     * Unlike Fixture.await, fails the test when the condition is still false after about 1000
     * rounds of 10 ms.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The backup screen after the user allowed the accounts permission and chose {@code account} in Google's picker. */
    static NataDBBackupRestoreActivity signIn(String account) throws Exception {
        NataDBBackupRestoreActivity screen = NataDBBackupExternalStorageTest.open();
        // Opening the screen requested a permission; the test grants what was asked and calls the
        // result callback itself, with one result of 0, PackageManager.PERMISSION_GRANTED.
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        shadowOf(screen.getApplication()).grantPermissions(asked.requestedPermissions);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[1]);
        screen.findViewById(R.id.backup_and_restore_select_user).performClick();
        // The click starts the account picker, answered with the chosen name under
        // KEY_ACCOUNT_NAME.
        Intent picker = shadowOf(screen).getNextStartedActivity();
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
        return screen;
    }

    /** Backup now, until its progress dialog goes. */
    private static void backUp(NataDBBackupRestoreActivity screen) throws InterruptedException {
        screen.findViewById(R.id.backup_now_on_google_drive).performClick();
        // The click must open a progress dialog; the latest dialog closing marks the end of the
        // upload.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** This device's backup folder on the Drive, and the files in it by name. */
    private static Map<String, JsonObject> backups(Activity screen) {
        // The Drive entry named as this device's backup folder; findFirst().get() fails when there
        // is none.
        String folder = ReplacementServers.drive(ACCOUNT).values().stream()
                .filter(f -> f.get("name").getAsString().equals(NataDBBackup.getBackupFolderName(screen))).findFirst().get()
                .get("id").getAsString();
        // Files whose first parent is that folder, keyed by name; two files of one name would make
        // toMap throw.
        return ReplacementServers.drive(ACCOUNT).values().stream()
                .filter(f -> f.getAsJsonArray("parents").get(0).getAsString().equals(folder))
                .collect(Collectors.toMap(f -> f.get("name").getAsString(), f -> f));
    }

    /** Opens the Drive restore list, optionally with all devices' backups, and restores the file named {@code name}. */
    private static Activity restore(NataDBBackupRestoreActivity screen, boolean allDevices, String name) throws InterruptedException {
        screen.findViewById(R.id.restore_from_google_drive).performClick();
        Activity restore = AppHost.next(screen);
        ExpandableListView list = restore.findViewById(R.id.backup_and_restore_expandable_list_view);
        NataDBRestoreFromGoogleDriveFilesListAdapter files = (NataDBRestoreFromGoogleDriveFilesListAdapter) list.getExpandableListAdapter();
        // Waits out the dialog shown while the Drive list loads.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        if (allDevices) {
            restore.findViewById(R.id.backup_and_restore_show_all_check_box).performClick();
            // Runs the main-thread work after showing all, before the list is walked.
            ShadowLooper.idleMainLooper();
        }
        // Walks flat positions; a group header gives child -1 from getPackedPositionChild, so only
        // file rows are compared by name and clicked.
        for (int position = 0; position < list.getCount(); position++) {
            long packed = list.getExpandableListPosition(position);
            int group = ExpandableListView.getPackedPositionGroup(packed);
            int child = ExpandableListView.getPackedPositionChild(packed);
            if (child >= 0 && ((NataDBBackupGoogleDriveFile) files.getChild(group, child)).getName().equals(name)) {
                list.performItemClick(list.getChildAt(position), position, child);
            }
        }
        restore.findViewById(R.id.backup_and_restore_restore_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Hands the restore screen's result back to the backup screen as its activity result,
        // which Robolectric does not deliver by itself; the backup screen acts on it.
        shadowOf(screen).receiveResult(restore.getIntent(), shadowOf(restore).getResultCode(), shadowOf(restore).getResultIntent());
        return restore;
    }

    /** The app as it comes back after {@code screen} restarted it. */
    private static Activity restarted(Activity screen) throws InterruptedException {
        // Waits until the screen has queued an intent with a component; peek leaves it in the
        // queue for AppHost.follow.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null && shadowOf(screen).peekNextStartedActivity().getComponent() != null);
        return AppHost.follow(screen);
    }

    private static boolean isDatabase(byte[] content) {
        // Compares the first 13 bytes with the start of the SQLite file header; content must hold
        // at least 13 bytes.
        return new String(content, 0, 13).equals("SQLite format");
    }

    @Test
    public void backsUpPlainAndEncryptedToDriveAndRestoresAnEarlierFile() throws Exception {
        NataDBBackupRestoreActivity screen = signIn(ACCOUNT);
        // The Drive buttons are enabled only some time after the sign-in, so the test waits for
        // that.
        waitFor(() -> screen.findViewById(R.id.backup_now_on_google_drive).isEnabled());
        assertEquals(ACCOUNT, ((TextView) screen.findViewById(R.id.backup_and_restore_active)).getText().toString());
        backUp(screen);
        screen.findViewById(R.id.encrypt_backup_file_checkbox).performClick();
        backUp(screen);
        Map<String, JsonObject> files = backups(screen);
        assertEquals(2, files.size());
        for (Map.Entry<String, JsonObject> file : files.entrySet()) {
            // Only the plain .db upload is an SQLite file; the .enc one is not.
            assertEquals(file.getKey().endsWith(".db"), isDatabase(ReplacementServers.media(file.getValue().get("id").getAsString())));
        }

        NataDB db = new NataDB(screen);
        // Added after both uploads; restoring the encrypted one must leave no clients.
        db.clientsAdd(screen, new Client.Builder().firstName("Dana").build());
        String enc = files.keySet().stream().filter(n -> n.endsWith(".enc")).findFirst().get();
        restore(screen, false, enc);
        Activity app = restarted(screen);
        assertTrue(app instanceof MenuActivity);
        assertEquals(0, new NataDB(app).clientsGetAll(app, false).size());
    }

    /** Puts a file (a folder when {@code content} is null) into {@code parent} on the user's Drive; returns its id. */
    private static String put(String name, String parent, byte[] content) {
        JsonObject file = new JsonObject();
        file.addProperty("name", name);
        // Null content makes a Drive folder, marked by the folder mime type; parents holds one id.
        // The returned id serves as the parent of later puts, and "root" is the Drive's top level.
        if (content == null) {
            file.addProperty("mimeType", "application/vnd.google-apps.folder");
        }
        JsonArray parents = new JsonArray();
        parents.add(parent);
        file.add("parents", parents);
        return ReplacementServers.addFile(ACCOUNT, file, content).get("id").getAsString();
    }

    @Test
    public void listsOtherDevicesBackupsOnlyWhenAllAreShownAndRefusesAFileThatIsNoDatabase() throws Exception {
        NataDBBackupRestoreActivity screen = signIn(ACCOUNT);
        waitFor(() -> screen.findViewById(R.id.restore_from_google_drive).isEnabled());
        // A copy of the app's current database file, taken while it has no clients, is a valid
        // backup for another device.
        byte[] otherData = Files.readAllBytes(screen.getDatabasePath("Nata.db").toPath());
        // The inner put makes a folder with the backup prefix but another suffix, and the outer
        // put places the file inside it.
        put("Nata-db-2020-01-01_10:00.db", put(NataDBBackup.getBackupFolderPrefix(screen) + "-0A0B0C0D", "root", null), otherData);
        // In this device's own folder, a backup that holds plain text.
        put("Nata-db-2020-01-02_10:00.db", put(NataDBBackup.getBackupFolderName(screen), "root", null), "not a database".getBytes());
        NataDB db = new NataDB(screen);
        db.clientsAdd(screen, new Client.Builder().firstName("Dana").build());

        // By default only this device's group is listed; restoring its plain-text file starts
        // nothing and keeps the one client.
        Activity list = restore(screen, false, "Nata-db-2020-01-02_10:00.db");
        assertEquals(1, ((ExpandableListView) list.findViewById(R.id.backup_and_restore_expandable_list_view)).getExpandableListAdapter().getGroupCount());
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertNull(AppHost.next(screen));
        assertEquals(1, db.clientsGetAll(screen, false).size());

        // Showing all adds the other device's group; restoring its valid database restarts the app
        // with the copied, empty client table.
        list = restore(screen, true, "Nata-db-2020-01-01_10:00.db");
        assertEquals(2, ((ExpandableListView) list.findViewById(R.id.backup_and_restore_expandable_list_view)).getExpandableListAdapter().getGroupCount());
        Activity app = restarted(screen);
        assertEquals(0, new NataDB(app).clientsGetAll(app, false).size());
    }

    @Test
    public void keepsTheThreeNewestBackupsOnDrive() throws Exception {
        NataDBBackupRestoreActivity screen = signIn(ACCOUNT);
        waitFor(() -> screen.findViewById(R.id.backup_now_on_google_drive).isEnabled());
        // Three one-byte files in this device's folder; after one more backup only the three
        // newest stay: 02, 03 and the new .db.enc, whose current date sorts after 2020.
        String folder = put(NataDBBackup.getBackupFolderName(screen), "root", null);
        for (String day : new String[]{"01", "02", "03"}) {
            put("Nata-db-2020-01-" + day + "_10:00.db", folder, new byte[1]);
        }
        backUp(screen);
        List<String> names = backups(screen).keySet().stream().sorted().collect(Collectors.toList());
        assertEquals(Arrays.asList("Nata-db-2020-01-02_10:00.db", "Nata-db-2020-01-03_10:00.db"), names.subList(0, 2));
        assertTrue(names.get(2).endsWith(".db.enc"));
    }

    @Test
    public void driveStaysOffWithAnAccountTheDeviceDoesNotHold() throws Exception {
        // The picker returns an account that the device does not hold.
        NataDBBackupRestoreActivity screen = signIn("someone.else@example.com");
        // select-user becoming enabled marks the end of the account check; the Drive controls stay
        // disabled.
        waitFor(() -> screen.findViewById(R.id.backup_and_restore_select_user).isEnabled());
        for (int id : new int[]{R.id.enable_scheduled_on_google_drive_checkbox, R.id.backup_now_on_google_drive, R.id.restore_from_google_drive}) {
            assertFalse(screen.findViewById(id).isEnabled());
        }
        // Cancelling a second picker keeps the stored email, and nothing reached the held
        // account's Drive.
        screen.findViewById(R.id.backup_and_restore_select_user).performClick();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals("someone.else@example.com", NataDBBackup.getGoogleDriveLoggedInEmail(screen));
        assertTrue(ReplacementServers.drive(ACCOUNT).isEmpty());
    }
}

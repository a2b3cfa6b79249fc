/*
 * Singleton that runs its Google Drive REST requests on one background thread and hands back Play
 * services Tasks. Backup finds or creates this device's folder in the Drive root and optionally
 * encrypts Nata.db to a temp file. It then deletes the oldest backup once the folder holds the
 * limit, uploads, and removes the temp copy. Listing walks the root folders that carry the backup
 * prefix and collects their files into folder objects. Restore downloads one file, decrypts it if
 * its name ends in ".enc", checks that it is SQLite and renames it over Nata.db. Each call builds
 * its own Drive client for the given account.
 */
package com.dordarel.nata.dbbackup.google;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.Lists;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.FileList;
import com.dordarel.nata.R;
import com.dordarel.nata.common.NataCryptoException;
import com.dordarel.nata.common.NataCryptoUtils;
import com.dordarel.nata.common.NataGeneralParams;
import com.dordarel.nata.dbbackup.NataDBBackup;
import com.dordarel.nata.dbbackup.NataDBBackupOperationResult;
import com.dordarel.nata.dbbackup.NataDBBackupRestoreActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class NataDBBackupGoogleDriveRest {

    private final static String TAG = "GoogleDriveRest";
    private final static String NATA_DB_BACKUP_FILE_MIME_TYPE = "application/x-sqlite3";
    private final static String MIME_TYPE_FOLDER = "application/vnd.google-apps.folder";

    /**
     * A single-thread executor runs submitted tasks one at a time in submission order, so a
     * backup, restore or listing from this instance never overlaps another.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();

    /**
     * Holder idiom: the JVM initialises this nested class, and so creates the instance, only once,
     * on the first getInstance call.
     */
    private static class NataDBBackupGoogleDriveRestHolder {
        private static final NataDBBackupGoogleDriveRest instance = new NataDBBackupGoogleDriveRest();
    }

    public static NataDBBackupGoogleDriveRest getInstance() {
        return NataDBBackupGoogleDriveRest.NataDBBackupGoogleDriveRestHolder.instance;
    }

    private NataDBBackupGoogleDriveRest() {
    }

    /**
     * Downloads the Drive file into a temp file under dataDir. It is decrypted only if its Drive
     * name ends in ".enc", and it replaces Nata.db only if it reads as SQLite. Decrypt and format
     * failures return an error result, and so does a failed rename.
     */
    public Task<NataDBBackupOperationResult> doRestore(@NonNull final Context context,
                                                       @NonNull final String accountName,
                                                       @NonNull final String backupFileId) {

        return Tasks.call(executor,
                (Callable<NataDBBackupOperationResult>) () -> {

                    Drive drive = createDrive(context, accountName);
                    String backupFileName = context.getApplicationInfo().dataDir + File.separator + "temp-nata.tmp";
                    File backupFile = new File(backupFileName);
                    File dbFile = context.getDatabasePath("Nata.db");

                    // The Drive name is fetched in a separate metadata request before the
                    // download, because its suffix decides whether to decrypt. Any exception from
                    // these Drive calls escapes the callable and fails the Task instead of
                    // producing an error result.
                    String googleDBBackupFileName = drive.files().get(backupFileId).execute().getName();

                    // The whole file is buffered in memory and then written to temp-nata.tmp in
                    // the app data directory; the try block closes both streams before the file is
                    // read again.
                    try (ByteArrayOutputStream os = new ByteArrayOutputStream();
                         FileOutputStream fos = new FileOutputStream(backupFile)) {

                        drive.files().get(backupFileId).executeMediaAndDownloadTo(os);
                        os.writeTo(fos);
                        os.flush();
                        Log.i(TAG, "readFromGoogleDrive - Write OK");
                    }

                    if (googleDBBackupFileName.endsWith(".enc")) {
                        // The decrypted content goes to a second temp file, temp-nata.enc, and
                        // that file, not the downloaded one, is checked and renamed into place.
                        String backupFileNameDec = context.getApplicationInfo().dataDir + File.separator + "temp-nata.enc";
                        File backupFileDec = new File(backupFileNameDec);
                        try {
                            NataCryptoUtils.decrypt(backupFile, backupFileDec);
                        } catch (NataCryptoException e) {
                            Log.e(TAG, "Failed to Decrypt Backup File: ", e);
                            return new NataDBBackupOperationResult(context,
                                    R.string.backup_and_restore_google_drive_failed_to_open_backup_file,
                                    e.getMessage());
                        }

                        if (NataDBBackup.isSQLiteFile(backupFileDec)) {
                            // Renaming onto the database path is the step that replaces Nata.db.
                            if (!backupFileDec.renameTo(dbFile)) {
                                Log.e(TAG, "Failed to Rename Decrypt Backup File.");
                                return new NataDBBackupOperationResult(context,
                                        R.string.backup_and_restore_google_drive_failed_to_open_backup_file,
                                        "Failed to Rename Backup File");
                            }
                        } else {
                            Log.e(TAG, "Not a SQLLite File !!!");
                            return new NataDBBackupOperationResult(context,
                                    R.string.backup_and_restore_google_drive_failed_to_open_backup_file,
                                    "File Format NOT Supported");
                        }

                    } else {
                        // Unencrypted downloads are checked and renamed directly from
                        // temp-nata.tmp.
                        if (NataDBBackup.isSQLiteFile(backupFile)) {
                            if (!backupFile.renameTo(dbFile)) {
                                Log.e(TAG, "Failed to Rename Decrypt Backup File.");
                                return new NataDBBackupOperationResult(context,
                                        R.string.backup_and_restore_google_drive_failed_to_open_backup_file,
                                        "Failed to Rename Backup File");
                            }
                        } else {
                            Log.e(TAG, "Not a SQLLite File !!!");
                            return new NataDBBackupOperationResult(context,
                                    R.string.backup_and_restore_google_drive_failed_to_open_backup_file,
                                    "File Format NOT Supported");
                        }
                    }

                    // Reaching this line means the downloaded file was renamed into place, and the
                    // no-argument result is returned.
                    return new NataDBBackupOperationResult();
                });

    }

    Task<List<NataDBBackupGoogleDriveFolder>> listFiles(@NonNull final Context context,
                                                        @NonNull final String accountName) {

        return Tasks.call(executor,
                (Callable<List<NataDBBackupGoogleDriveFolder>>) () -> {

                    List<NataDBBackupGoogleDriveFolder> folders = Lists.newArrayList();

                    Drive drive = createDrive(context, accountName);

                    // The exact folder name for this device marks the current-device folder, and
                    // any other root folder is kept only if it starts with the backup prefix.
                    String folderName = NataDBBackup.getBackupFolderName(context);

                    FileList fileList = getBackupFoldersList(drive);

                    for (com.google.api.services.drive.model.File namedFile : fileList.getFiles()) {
                        String fName = namedFile.getName();
                        if (!fName.startsWith(NataDBBackup.getBackupFolderPrefix(context))) {
                            continue;
                        }
                        Log.i(TAG, "Folder Name: " + namedFile.getName());
                        boolean currentDevice = folderName.equals(fName);

                        NataDBBackupGoogleDriveFolder folder = new NataDBBackupGoogleDriveFolder(fName,
                                namedFile.getId(),
                                currentDevice);

                        // Files in each folder come back ordered by creation time and are added in
                        // that order.
                        FileList fileListDB = getFilesListInFolder(drive, namedFile);
                        for (com.google.api.services.drive.model.File namedFileDB : fileListDB.getFiles()) {
                            Log.i(TAG, "\tFile Name: " + namedFileDB.getName());
                            NataDBBackupGoogleDriveFile file = new NataDBBackupGoogleDriveFile(namedFileDB.getName(),
                                    namedFileDB.getId());
                            folder.addFile(file);
                        }
                        folders.add(folder);
                    }

                    return folders;
                });

    }

    public Task<Void> doBackup(@NonNull final Context context, @NonNull final String accountName) {

        Log.i(TAG, "---> Starting Backup Task ...");

        return Tasks.call(executor,
                (Callable<Void>) () -> {
                    Log.i(TAG, "---> In Backup Task");
                    Drive drive = createDrive(context, accountName);
                    com.google.api.services.drive.model.File folder = getBackupFolder(context, drive);
                    // getDbFile runs before the try, so an encryption failure fails the task
                    // without reaching the cleanup below.
                    FileData fd = getDbFile(context);
                    try {
                        // The oldest backup is removed before uploading, so the count checked
                        // there excludes the new file. With a limit of N and N files already
                        // present, one is deleted and the upload brings the folder back to N; at
                        // most one file is deleted per backup.
                        deleteOldestBackup(drive, folder);
                        saveToDrive(drive, folder, fd);
                    } finally {
                        // Only a temp encrypted copy is deleted: when no encryption was used,
                        // fd.dbFile is the live database and the first test skips the delete.
                        if (!fd.dbFile.equals(context.getDatabasePath("Nata.db")) && !fd.dbFile.delete()) {
                            Log.e(TAG, "Failed to delete encrypted backup file.");
                        }
                    }


                    // Don't return any data.
                    return null;
                });
    }

    private void saveToDrive(Drive drive, com.google.api.services.drive.model.File folder, FileData fd)
            throws IOException {

        // The new file's parent is the backup folder, and the create call asks Drive to return
        // only the id. The SQLite MIME type is sent whether or not the content is encrypted.
        final com.google.api.services.drive.model.File gFile = new com.google.api.services.drive.model.File();
        gFile.setName(fd.fileName);
        gFile.setParents(Collections.singletonList(folder.getId()));

        FileContent ffc = new FileContent(NATA_DB_BACKUP_FILE_MIME_TYPE, fd.dbFile);

        com.google.api.services.drive.model.File file = drive.files().create(gFile, ffc).setFields("id").execute();
        System.out.println("File ID: " + file.getId());
    }


    private FileData getDbFile(@NonNull final Context context) throws NataCryptoException {
        File dbFile = context.getDatabasePath("Nata.db");

        String newName = NataDBBackup.generateNewBackupFileName();

        boolean encrypt = NataGeneralParams.getInstance(context).isEncryptBackupFile();

        // With encryption on, Nata.db is encrypted into the data directory under the generated
        // name plus ".enc", and that name is used on Drive too. Otherwise the live database file
        // is uploaded under the plain generated name.
        if (encrypt) {
            String newNameEnc = newName + ".enc";
            String encFileName = context.getApplicationInfo().dataDir + File.separator + newNameEnc;
            File encFile = new File(encFileName);

            NataCryptoUtils.encrypt(dbFile, encFile);

            return new FileData(encFile,
                    newNameEnc);
        } else {
            return new FileData(dbFile, newName);
        }
    }

    private Drive createDrive(Context context, String accountName) throws GeneralSecurityException, IOException {
        // The DRIVE_FILE scope limits access to files this app creates or opens. The root URL can
        // be overridden with the nata.google.root system property and otherwise defaults to the
        // public Google APIs endpoint.
        Set<String> scopes = Collections.singleton(DriveScopes.DRIVE_FILE);
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context, scopes);
        credential.setSelectedAccountName(accountName);

        return new Drive.Builder(GoogleNetHttpTransport.newTrustedTransport(), new GsonFactory(), credential)
                .setApplicationName("Nata Drive API")
                .setRootUrl(System.getProperty("nata.google.root", "https://www.googleapis.com/"))
                .build();
    }

    private FileList getBackupFoldersList(Drive drive) throws IOException {
        // Matches every folder whose parent is the Drive root, whatever its name; callers filter
        // by name themselves.
        return drive.files().list()
                .setQ(" mimeType = '" + MIME_TYPE_FOLDER + "'"
                        + "  and 'root' in parents")
                .setSpaces("drive")
                .execute();
    }

    private com.google.api.services.drive.model.File getBackupFolder(@NonNull final Context context, Drive drive)
            throws IOException {

        String folderName = NataDBBackup.getBackupFolderName(context);

        FileList fileList = getBackupFoldersList(drive);

        // The first exact name match is reused. If none exists, a folder is created with no parent
        // set, which Drive places in the root, so the next listing finds it.
        for (com.google.api.services.drive.model.File namedFile : fileList.getFiles()) {
            if (namedFile.getName().equals(folderName)) {
                Log.i(TAG, "Found Backup Folder: " + folderName);
                return namedFile;
            }
        }

        final com.google.api.services.drive.model.File gFile = new com.google.api.services.drive.model.File();
        gFile.setName(folderName);
        gFile.setMimeType(MIME_TYPE_FOLDER);

        com.google.api.services.drive.model.File file = drive.files().create(gFile).setFields("id").execute();
        Log.i(TAG, "Created Backup Folder: " + folderName + ", ID: " + file.getId());

        return file;
    }

    private FileList getFilesListInFolder(final Drive drive, final com.google.api.services.drive.model.File folder)
            throws IOException {
        // Ascending createdTime order puts the oldest file first, which deleteOldestBackup relies
        // on when it takes index 0; only id and name are requested.
        return drive
                .files()
                .list()
                .setQ("'" + folder.getId() + "' in parents")
                .setFields("files(id, name)")
                .setOrderBy("createdTime")
                .execute();
    }

    private void deleteOldestBackup(Drive drive, com.google.api.services.drive.model.File folder) throws IOException {
        List<com.google.api.services.drive.model.File> files = getFilesListInFolder(drive, folder).getFiles();

        for (com.google.api.services.drive.model.File file : files) {
            Log.i(TAG, "File Name: " + file.getName());
        }

        if (files.size() < NataDBBackup.MAX_BACKUP_FILES) {
            Log.i(TAG, "Less then: 3 files, skip delete.");
            return;
        }

        com.google.api.services.drive.model.File oldestFile = files.get(0);
        Log.i(TAG, "Oldest File: " + oldestFile.getName());

        drive.files().delete(oldestFile.getId()).execute();

        Log.i(TAG, oldestFile.getName() + " is Deleted.");
    }

    /**
     * Here the Drive client is built on the caller's thread, and a failure there returns null
     * instead of a Task, so callers must check for null.
     */
    public Task<FileList> queryFiles(Activity activity, String accountName) {
        Drive drive;
        try {
            drive = this.createDrive(activity, accountName);
        } catch (GeneralSecurityException | IOException e) {
            Log.e(TAG, "Failed in createDrive: ", e);
            return null;
        }
        final Activity finalActivity = activity;

        return Tasks.call(this.executor, () -> {
            try {
                return drive.files().list().setSpaces("drive").execute();
            } catch (UserRecoverableAuthIOException e) {
                Log.e(TAG, ": ", e);
                finalActivity.startActivityForResult(e.getIntent(), NataDBBackupRestoreActivity.REQUEST_AUTHORIZATION);
                return null;
            }
        });

    }

    /**
     * Pairs the local file to upload with the name it gets on Drive.
     */
    private class FileData {
        final File dbFile;
        final String fileName;

        FileData(File dbFile, String fileName) {
            this.dbFile = dbFile;
            this.fileName = fileName;
        }
    }
}

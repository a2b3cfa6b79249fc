/*
 * Backs up and restores the app's SQLite database through a user-chosen Storage Access Framework
 * tree on an external drive. getExternalDriveURI turns the saved path into a persisted URI, and
 * both getAllFolders and doBackup start from it. getAllFolders collects backup folders one level
 * deep for restore, doBackup writes a new file into this device's folder and prunes the oldest
 * one, and doRestore replaces the local database from a chosen document and restarts the app. An
 * encrypted backup passes through a temporary file in the app data directory, and a restore always
 * does. A single lazily created instance is shared.
 */
package com.dordarel.nata.dbbackup.external;

import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.google.api.client.util.Lists;
import com.google.common.collect.Maps;
import com.dordarel.nata.R;
import com.dordarel.nata.analytics.NataAnalytics;
import com.dordarel.nata.common.NataCryptoException;
import com.dordarel.nata.common.NataCryptoUtils;
import com.dordarel.nata.common.NataGeneralParams;
import com.dordarel.nata.common.NataGeneralUtil;
import com.dordarel.nata.common.NataPermissions;
import com.dordarel.nata.dbbackup.INataDBBackup;
import com.dordarel.nata.dbbackup.INataDBBackupOperationListener;
import com.dordarel.nata.dbbackup.NataDBBackup;
import com.dordarel.nata.dbbackup.NataDBBackupOperationResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public class NataDBBackupExternalStorage implements INataDBBackup {

    private static final String TAG = "NataDBBackupExtStorage";
    private static final String SD_CARD = "sdCard";
    private static final String SD_CARD_EXTERNAL = "externalSdCard";
    private static final String MNT_SDCARD = "/mnt/sdcard";
    private static final String PROC_MOUNTS_FILE_PATH = "/proc/mounts";

    private NataDBBackupExternalStorage() {
    }

    /**
     * Initialization-on-demand holder: the JVM creates the instance once, on the first getInstance
     * call, with thread-safe class initialization and no explicit locking.
     */
    private static final class NataDBBackupSDCardHolder {
        private static final NataDBBackupExternalStorage instance = new NataDBBackupExternalStorage();
    }

    public static NataDBBackupExternalStorage getInstance() {
        return NataDBBackupSDCardHolder.instance;
    }

    @Override
    public void doOperation(INataDBBackupOperationListener listener) {
        // Only BACKUP is dispatched here. The backup runs synchronously on the caller's thread,
        // and its result is passed straight to operationFinished.
        switch (listener.getOperation()) {
            case BACKUP: {
                listener.operationFinished(doBackup(listener));
                break;
            }
        }
    }

    /**
     * Resolves the saved drive path to a URI the app still holds a persisted grant for. It returns
     * null when no drive was chosen or when no granted URI's path equals the saved path exactly.
     */
    public Uri getExternalDriveURI(Context ctx) {
        String sdCardURIString = NataDBBackup.getExternalDriveURIPath(ctx);
        // This sentinel value means the user has not picked a drive, so the permission scan is
        // skipped.
        if ("EXTERNAL-DRIVE-NOT-SELECTED".equals(sdCardURIString)) {
            return null;
        }

        List<UriPermission> uriPermissions = ctx.getContentResolver().getPersistedUriPermissions();
        for (UriPermission uriPermission : uriPermissions) {
            Uri uri = uriPermission.getUri();
            String uriPermissionName = uri.getPath();
            // A grant with neither read nor write access is only logged and can never be matched.
            if (uriPermission.isReadPermission() || uriPermission.isWritePermission()) {
                Log.i(TAG, "uriPermission: " + uriPermissionName);
                // Uri.getPath may return null, so it is checked before the comparison.
                if (uriPermissionName != null && uriPermissionName.equals(sdCardURIString)) {
                    return uri;
                }
            } else {
                Log.i(TAG, "uriPermission: " + uriPermissionName + " NO Permission");
            }
        }
        return null;
    }

    /**
     * Builds the restore view of the drive: each top-level directory whose name starts with the
     * backup folder prefix, filled with its direct children whose names start with "Nata-db-". Any
     * missing precondition (no URI, null path, disallowed path, no tree document) gives an empty
     * list, never null. The order follows listFiles and is not sorted here.
     */
    List<NataDBBackupExternalDriveFolder> getAllFolders(Context ctx) {
        List<NataDBBackupExternalDriveFolder> result = Lists.newArrayList();
        Uri externalDriveURI = getExternalDriveURI(ctx);
        if (externalDriveURI == null) {
            return result;
        }
        String uriPath = externalDriveURI.getPath();
        if (uriPath == null) {
            return result;
        }

        if ("EXTERNAL-DRIVE-NOT-SELECTED".equals(uriPath)) {
            return result;
        }

        if (!isExternalPathAllowed(uriPath)) {
            return result;
        }

        // If no tree document can be built, the scan stops with an empty list.
        DocumentFile drive = DocumentFile.fromTreeUri(ctx, externalDriveURI);
        if (drive == null) {
            return result;
        }

        String headDeviceBackupFolder = NataDBBackup.getBackupFolderName(ctx);
        String folderPrefix = NataDBBackup.getBackupFolderPrefix(ctx);

        DocumentFile[] externalFiles = drive.listFiles();
        for (DocumentFile externalFile : externalFiles) {
            String externalFileName = externalFile.getName();
            Log.i(TAG, "External Storage File: " + externalFileName);
            if (externalFileName != null && externalFile.isDirectory() && externalFileName.startsWith(folderPrefix)) {
                // It is a Backup Folder, so see files
                boolean currentFolder = headDeviceBackupFolder.equals(externalFileName);
                NataDBBackupExternalDriveFolder folder = new NataDBBackupExternalDriveFolder(externalFileName, currentFolder, externalFile);

                // Only one level inside each folder is searched, and children with other names are
                // ignored.
                DocumentFile[] secondExternalFiles = externalFile.listFiles();
                for (DocumentFile secondExternalFile : secondExternalFiles) {
                    String secondName = secondExternalFile.getName();
                    if (secondName != null && secondName.startsWith("Nata-db-")) {
                        NataDBBackupExternalDriveFile file = new NataDBBackupExternalDriveFile(secondName, secondExternalFile);
                        folder.addFile(file);
                    }
                }
                result.add(folder);
            }
        }
        return result;
    }

    /**
     * Any path that begins with the prefix is rejected, not only the root. For example, both
     * "/tree/primary:" and "/tree/primary:Docs" return false, while a path that starts with any
     * other volume id passes.
     */
    public static boolean isExternalPathAllowed(String uriPath) {
        // Users are NOT ALLOWED to select SDCard Root
        if (uriPath.startsWith("/tree/primary")) {
            return false;
        }
        return true;
    }

    private static Map<String, File> getAllStorageLocations() {
        Map<String, File> allLocations = Maps.newHashMap();
        List<String> sdCardsLocations = Lists.newArrayList();
        sdCardsLocations.add(MNT_SDCARD);

        try {
            File mountFile = new File(PROC_MOUNTS_FILE_PATH);
            if (mountFile.exists()) {
                Scanner scanner = new Scanner(mountFile);
                while (scanner.hasNext()) {
                    String line = scanner.nextLine();
                    Log.d(TAG, "line (/proc/mounts): " + line);
                    if (line.startsWith("/dev/block/vold/") || line.startsWith("/dev/fuse")) {
                        String[] lineElements = line.split(" ");
                        String element = lineElements[1];

                        if (element.equals(MNT_SDCARD)) {
                            continue;
                        }
                        if (sdCardsLocations.indexOf(element) < 0) {
                            sdCardsLocations.add(element);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to Parse '/proc/mounts' File: ", e);
        }

        List<String> sdCardHashes = Lists.newArrayListWithCapacity(10);
        for (String sdCardsLocation : sdCardsLocations) {
            File f = new File(sdCardsLocation);
            Log.d(TAG, "'" + f.getAbsolutePath() + "': exists " + f.exists() + " isDirectory " + f.isDirectory() + " canWrite " + f.canWrite());
            if (f.exists() && f.isDirectory() && f.canWrite()) {
                File[] files = f.listFiles();
                StringBuilder hash = new StringBuilder("[");
                if (files != null) {
                    for (File file : files) {
                        hash.append(file.getName().hashCode());
                        hash.append(":").append(file.length());
                        hash.append(", ");
                    }
                }
                hash.append("]");
                Log.i(TAG, "hash: " + hash);

                if (!sdCardHashes.contains(hash.toString())) {
                    String fileNameString = SD_CARD + "_" + allLocations.size();
                    if (allLocations.size() == 0) {
                        fileNameString = SD_CARD;
                    } else if (allLocations.size() == 1) {
                        fileNameString = SD_CARD_EXTERNAL;
                    }

                    sdCardHashes.add(hash.toString());
                    allLocations.put(fileNameString, f);
                }
            }
        }
        sdCardsLocations.clear();

        if (allLocations.isEmpty()) {
            File externalStorageDirectory = Environment.getExternalStorageDirectory();
            allLocations.put(SD_CARD, externalStorageDirectory);
        }
        return allLocations;
    }

    /**
     * Finds the backup folder directly under drive. A folder whose name equals this device's
     * backup folder name is always chosen. With lookPrefix set, the first prefix-matching folder
     * is taken until such an exact match appears, and a later exact match replaces it. Returns
     * null if drive is not a directory or nothing matches.
     */
    private DocumentFile getBackupFolder(Context ctx, DocumentFile drive, boolean lookPrefix) {
        if (!drive.isDirectory()) {
            return null;
        }

        DocumentFile backupDocumentFile = null;

        DocumentFile[] externalFiles = drive.listFiles();
        String headDeviceBackupFolder = NataDBBackup.getBackupFolderName(ctx);
        String folderPrefix = NataDBBackup.getBackupFolderPrefix(ctx);
        for (DocumentFile file : externalFiles) {
            String fileName = file.getName();
            Log.i(TAG, "External Storage File: " + fileName);

            if (file.isDirectory() && fileName != null) {
                if (fileName.equals(headDeviceBackupFolder) ||
                        (lookPrefix && backupDocumentFile == null && fileName.startsWith(folderPrefix))) {
                    backupDocumentFile = file;
                }
            }
        }
        return backupDocumentFile;
    }

    /**
     * Writes one backup of Nata.db into this device's folder on the drive, creating the folder if
     * needed. It first checks that the drive resolves and exists, stops if a file with the new
     * name is already present, and deletes the oldest backup once the limit is reached. It then
     * copies the database, either directly or through an encrypted temporary file. I/O failures
     * become an exception result instead of propagating.
     */
    private NataDBBackupOperationResult doBackup(INataDBBackupOperationListener listener) {
        Context ctx = listener.getActivity();
        try {
            Uri externalDriveURI = getExternalDriveURI(ctx);
            if (externalDriveURI == null) {
                return new NataDBBackupOperationResult(ctx, R.string.backup_and_restore_external_drive_no_folder_selected);
            }

            String newBackupFolderName = NataDBBackup.getBackupFolderName(ctx);

            DocumentFile externalDrive = DocumentFile.fromTreeUri(ctx, externalDriveURI);

            if (externalDrive == null || !externalDrive.exists()) {
                Log.e(TAG, "doBackup: SD Card NOT Presented, Skipping");
                return new NataDBBackupOperationResult(ctx, R.string.backup_and_restore_external_drive_sd_card_not_presented);
            }

            // With lookPrefix false, only a folder named exactly for this device is reused. Other
            // prefix-matching folders are never written into.
            DocumentFile backupDocumentFile = getBackupFolder(ctx, externalDrive, false);
            if (backupDocumentFile == null) {
                // The permission check only logs. Folder creation is still attempted, and its
                // result decides whether the backup goes on.
                if (!NataPermissions.extStorageIsWritePermitted(ctx)) {
                    Log.e(TAG, "No Permission to External Storage !!!");
                }

                // Create New Folder
                backupDocumentFile = externalDrive.createDirectory(newBackupFolderName);

                // cannot create folder
                if (backupDocumentFile == null) {
                    Log.e(TAG, "doBackup: Failed to Create Folder '" + newBackupFolderName + "', Skipping");
                    return new NataDBBackupOperationResult(ctx, R.string.backup_and_restore_external_drive_failed_to_create_backup_folder);
                }
                Log.i(TAG, "doBackup: Create Folder " + newBackupFolderName);
            }

            // The source is the live database file in the app's database directory.
            File currentDBFile = ctx.getDatabasePath("Nata.db");
            Log.i(TAG, "doBackup: DB Size: " + currentDBFile.length() + " bytes");

            // The new name is computed before the folder is scanned, so that an existing file with
            // the same name stops the backup and the folder is left untouched.
            String fileName = NataDBBackup.generateNewBackupFileName();
            DocumentFile[] nataDBFiles = backupDocumentFile.listFiles();
            int backupsCount = 0;
            DocumentFile oldestBackupFile = null;
            for (DocumentFile dbFile : nataDBFiles) {
                String name = dbFile.getName();
                if (name == null) {
                    continue;
                }
                if (name.equals(fileName)) {
                    // Check if Successful Backup Exists
                    Log.w(TAG, "doBackup: New Backup already Exists");
                    return new NataDBBackupOperationResult(ctx, R.string.backup_and_restore_external_drive_recent_backup_exists);
                }
                // Only files with the backup prefix are counted and considered for deletion; any
                // other file in the folder is ignored.
                if (name.startsWith("Nata-db-")) {
                    backupsCount++;
                    Log.d(TAG, "doBackup: Backup File: " + name);
                    if (oldestBackupFile == null) {
                        oldestBackupFile = dbFile;
                    } else {
                        // The lexicographically smallest name is treated as the oldest. For
                        // example, "Nata-db-a" wins over "Nata-db-b".
                        if (oldestBackupFile.getName().compareTo(dbFile.getName()) > 0) {
                            oldestBackupFile = dbFile;
                        }
                    }
                }
            }

            // When the count has reached the limit, one file is removed before the new one is
            // written, so a folder holding exactly MAX_BACKUP_FILES still holds that many
            // afterwards. A failed delete is only logged and the backup continues.
            if (backupsCount >= NataDBBackup.MAX_BACKUP_FILES && oldestBackupFile != null) {
                // if can delete oldest backup
                if (!oldestBackupFile.delete()) {
                    Log.w(TAG, "doBackup: Failed to Delete Oldest Backup File: " + oldestBackupFile.getName());
                }
            }

            // The encryption setting is read anew on every backup.
            boolean fileEncrypt = NataGeneralParams.getInstance(ctx).isEncryptBackupFile();
            if (fileEncrypt) {
                // The ".enc" suffix is what doRestore and the display label later use to detect an
                // encrypted backup.
                fileName = fileName + ".enc";
                // The encrypted copy is staged in the app's private data directory before anything
                // is written to the drive.
                String encFilePath = ctx.getApplicationInfo().dataDir + File.separator + fileName;
                File encFile = new File(encFilePath);
                try {
                    // encrypt
                    NataCryptoUtils.encrypt(currentDBFile, encFile);
                } catch (NataCryptoException e) {
                    Log.e(TAG, "doBackup: Failed to Encrypt DB File.", e);
                    // If encryption fails, the method returns before anything is created on the
                    // drive.
                    return new NataDBBackupOperationResult(e);
                }
                // copy encrypted file
                NataDBBackupOperationResult backupResult = copyToDrive(ctx, backupDocumentFile, fileName, encFile);
                // delete encrypted file
                if (!encFile.delete()) {
                    Log.e(TAG, "doBackup: Failed to DELETE Encrypt DB File: " + encFile.getAbsolutePath());
                } else {
                    Log.d(TAG, "doBackup: Encrypt DB File (" + encFile.getAbsolutePath() + ") Deleted.");
                }
                return backupResult;
            }

            // none encrypted
            return copyToDrive(ctx, backupDocumentFile, fileName, currentDBFile);

        } catch (IOException e) {
            // IOExceptions from creating the folder, opening streams or copying all end here as an
            // exception result.
            Log.e(TAG, "Failed to doBackup: ", e);
            return new NataDBBackupOperationResult(e);
        }
    }

    /**
     * Creates fileName in the folder as a generic binary document and streams sourceFile into it
     * in 1024-byte chunks. It returns the no-argument result only after every write, the flush and
     * both closes have finished. A null document or a null stream gives a failure message result
     * instead.
     */
    private NataDBBackupOperationResult copyToDrive(Context ctx, DocumentFile documentFileFolder, String fileName, File sourceFile) throws IOException {
        DocumentFile resultsDocumentFile = documentFileFolder.createFile("application/octet-stream", fileName);

        if (resultsDocumentFile == null) {
            Log.e(TAG, "Failed to Create Backup File: " + fileName);
            return new NataDBBackupOperationResult(ctx, R.string.backup_and_restore_external_drive_failed_to_backup);
        }

        OutputStream outputStream = ctx.getContentResolver().openOutputStream(resultsDocumentFile.getUri());

        if (outputStream == null) {
            Log.e(TAG, "Failed to Open Stream to: " + fileName);
            return new NataDBBackupOperationResult(ctx, R.string.backup_and_restore_external_drive_failed_to_backup);
        }
        FileInputStream fileInputStream = new FileInputStream(sourceFile);
        try {
            final byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream, and the loop also stops on a 0 return.
            while ((length = fileInputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }
        } finally {
            // The nested finally blocks make sure the output close runs even if flush throws, and
            // the input close runs even if the output close throws. Any exception then propagates
            // to doBackup's catch.
            try {
                outputStream.flush();
            } finally {
                try {
                    outputStream.close();
                } finally {
                    fileInputStream.close();
                }
            }
        }

        return new NataDBBackupOperationResult();
    }

    /**
     * Replaces the local database with the given backup document and restarts the app. The data is
     * first copied into a fixed temporary file in the app data directory. A ".enc" file is
     * decrypted into a second temporary file. Either way, the result must pass the SQLite check
     * before renameTo moves it over Nata.db. Because the rename is the only step that touches
     * Nata.db, every earlier failure returns a message result and leaves the database as it was.
     */
    NataDBBackupOperationResult doRestore(Context ctx, DocumentFile newestFile) {

        Log.i(TAG, "newestFile: " + newestFile.getName());

        // The name is fixed, so each restore reuses the same staging path and overwrites what a
        // previous restore left there.
        String tmpFileName = "temp-nata.tmp";
        String tempPath = ctx.getApplicationInfo().dataDir + File.separator + tmpFileName;

        File tempFile = new File(tempPath);

        OutputStream outputStream = null;
        InputStream inputStream = null;

        try {
            inputStream = ctx.getContentResolver().openInputStream(newestFile.getUri());
            if (inputStream == null) {
                Log.e(TAG, "Failed to Create InputStream to " + newestFile.getName());
                return new NataDBBackupOperationResult(ctx, R.string.backup_and_restore_external_drive_failed_to_read_backup_file);
            }
            outputStream = new FileOutputStream(tempFile);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }
            outputStream.flush();
            Log.i(TAG, "readFromExternalDrive - Write OK");

            // if encrypted backup file
            String name = newestFile.getName();
            File currentDBFile = ctx.getDatabasePath("Nata.db");
            if (name != null && name.endsWith(".enc")) {
                String encFilePath = ctx.getApplicationInfo().dataDir + File.separator + "temp-nata.enc";
                File encFile = new File(encFilePath);
                // decrypt
                try {
                    NataCryptoUtils.decrypt(tempFile, encFile);
                } catch (NataCryptoException e) {
                    Log.e(TAG, "Failed to Decrypt Backup File: ", e);
                    return new NataDBBackupOperationResult(ctx, R.string.backup_and_restore_external_drive_failed_to_read_backup_file, e.getMessage());
                }
                // The format is checked before the rename, so that an undecryptable or foreign
                // file never replaces the database.
                if (!NataDBBackup.isSQLiteFile(encFile)) {
                    Log.e(TAG, "Not a SQLLite File !!!");
                    return new NataDBBackupOperationResult(ctx, R.string.backup_and_restore_external_drive_failed_to_read_backup_file, "File Format NOT Supported");
                }
                // renameTo returns false rather than throwing when the move fails, and that case
                // is reported as a read failure.
                if (!encFile.renameTo(currentDBFile)) {
                    Log.e(TAG, "Failed to Rename Decrypt Backup File.");
                    return new NataDBBackupOperationResult(ctx, R.string.backup_and_restore_external_drive_failed_to_read_backup_file, "Failed to Rename Backup File");
                }
            } else {
                if (!NataDBBackup.isSQLiteFile(tempFile)) {
                    Log.e(TAG, "Not a SQLLite File !!!");
                    return new NataDBBackupOperationResult(ctx, R.string.backup_and_restore_external_drive_failed_to_read_backup_file, "File Format NOT Supported");
                }
                if (!tempFile.renameTo(currentDBFile)) {
                    Log.e(TAG, "Failed to Rename Decrypt Backup File.");
                    return new NataDBBackupOperationResult(ctx, R.string.backup_and_restore_external_drive_failed_to_read_backup_file, "Failed to Rename Backup File");
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Failed to Copy: ", e);
            return new NataDBBackupOperationResult(ctx, R.string.backup_and_restore_external_drive_failed_to_read_backup_file);
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                    Log.e(TAG, "Failed to Close: ", e);
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    Log.e(TAG, "Failed to Close: ", e);
                }
            }
        }
        Log.i(TAG, "DB Copied.");
        // This point is reached only when the rename succeeded. The restart makes the app reopen
        // the replaced database file.
        NataAnalytics.sendEvent(ctx, "Components", "Restore From External Drive");
        NataGeneralUtil.restart(ctx);
        return new NataDBBackupOperationResult();
    }

}

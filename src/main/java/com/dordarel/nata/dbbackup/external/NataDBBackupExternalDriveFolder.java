/*
 * Represents one backup folder on the drive. It holds the folder's document, the backup files that
 * getAllFolders adds to it, and whether it is this device's own folder, which changes its label.
 */
package com.dordarel.nata.dbbackup.external;

import android.content.Context;

import androidx.documentfile.provider.DocumentFile;

import com.google.api.client.util.Lists;
import com.dordarel.nata.R;
import com.dordarel.nata.common.NataComponent;

import java.util.List;

class NataDBBackupExternalDriveFolder extends NataDBBackupExternalDriveFile {

    /**
     * The list keeps insertion order and is returned directly, so callers see and share the same
     * list.
     */
    private List<NataDBBackupExternalDriveFile> filesList = Lists.newArrayList();
    private boolean currentDeviceFolder;

    NataDBBackupExternalDriveFolder(String name, boolean currentDeviceFolder, DocumentFile documentFile) {
        super(name, documentFile);
        this.currentDeviceFolder = currentDeviceFolder;
    }

    void addFile(NataDBBackupExternalDriveFile file) {
        filesList.add(file);
    }

    /**
     * This overloads the inherited getDisplayName rather than overriding it, so the no-argument
     * version still applies the file-name stripping. Here the name is shown unchanged after the
     * RTL mark, and a second localized line is appended only when forBackupOperation is false and
     * this is the current device's folder.
     */
    String getDisplayName(Context context, boolean forBackupOperation) {
        String displayName = NataComponent.getRTLMark(false) + getName();
        if (!forBackupOperation && isCurrentDeviceFolder()) {
            displayName += "\n" + context.getString(R.string.backup_and_restore_from_this_device);
        }
        return displayName;
    }

    List<NataDBBackupExternalDriveFile> getFilesList() {
        return filesList;
    }

    boolean isCurrentDeviceFolder() {
        return currentDeviceFolder;
    }
}

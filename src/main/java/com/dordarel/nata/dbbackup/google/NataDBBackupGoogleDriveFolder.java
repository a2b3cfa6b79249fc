/*
 * A Drive backup folder that reuses the file's name and id, and adds the list of backup files
 * inside it plus a flag marking the folder that belongs to the current device.
 */
package com.dordarel.nata.dbbackup.google;

import android.content.Context;

import com.google.api.client.util.Lists;
import com.dordarel.nata.R;
import com.dordarel.nata.common.NataComponent;

import java.util.List;

class NataDBBackupGoogleDriveFolder extends NataDBBackupGoogleDriveFile {
    private List<NataDBBackupGoogleDriveFile> filesList = Lists.newArrayList();
    private boolean currentDeviceFolder = false;

    NataDBBackupGoogleDriveFolder(String name, String driveId, boolean currentDeviceFolder) {
        super(name, driveId);
        this.currentDeviceFolder = currentDeviceFolder;
    }

    void addFile(NataDBBackupGoogleDriveFile file) {
        filesList.add(file);
    }

    List<NataDBBackupGoogleDriveFile> getFilesList() {
        return filesList;
    }

    String getDisplayName(Context context, boolean singleFolder) {
        String displayName = NataComponent.getRTLMark(false)
                + getName();

        // The line naming this device is appended only when several folders are shown, so a lone
        // folder shows just its name after the getRTLMark prefix.
        if (!singleFolder && isCurrentDeviceFolder()) {
            displayName += "\n" + context.getString(R.string.backup_and_restore_from_this_device);
        }

        return displayName;
    }

    boolean isCurrentDeviceFolder() {
        return currentDeviceFolder;
    }
}

/*
 * One backup file on Google Drive, holding its Drive name and file id; ordering compares the raw
 * names, so sorting is plain string order.
 */
package com.dordarel.nata.dbbackup.google;

import com.dordarel.nata.common.NataComponent;

class NataDBBackupGoogleDriveFile implements Comparable<NataDBBackupGoogleDriveFile> {

    private String name;
    private String driveId;

    NataDBBackupGoogleDriveFile(String name, String driveId) {
        this.name = name;
        this.driveId = driveId;
    }

    String getDisplayName() {
        String displayName = name;
        // Strips the backup prefix, then ".enc", then ".db", and turns underscores into spaces, so
        // "Nata-db-home_phone.db.enc" shows as "home phone". A name like "x.enc.db" keeps ".enc",
        // because ".enc" is checked first. The result is prefixed with
        // NataComponent.getRTLMark(false).
        if (displayName.startsWith("Nata-db-")) {
            displayName = displayName.substring("Nata-db-".length());
        }
        if (displayName.endsWith(".enc")) {
            displayName = displayName.substring(0, displayName.length() - 4);
        }
        if (displayName.endsWith(".db")) {
            displayName = displayName.substring(0, displayName.length() - 3);
        }
        if (displayName.contains("_")) {
            displayName = displayName.replace("_", " ");
        }
        return NataComponent.getRTLMark(false) + displayName;
    }

    @Override
    public int compareTo(NataDBBackupGoogleDriveFile file) {
        return name.compareTo(file.name);
    }

    String getDriveId() {
        return driveId;
    }

    public String getName() {
        return name;
    }
}

/*
 * Pairs a backup file's raw name with its storage document, derives a shorter display label from
 * that name, and orders files by the raw name.
 */
package com.dordarel.nata.dbbackup.external;

import androidx.annotation.NonNull;
import androidx.documentfile.provider.DocumentFile;

import com.dordarel.nata.common.NataComponent;

class NataDBBackupExternalDriveFile implements Comparable<NataDBBackupExternalDriveFile> {

    private String name;
    private DocumentFile documentFile;

    NataDBBackupExternalDriveFile(String name, DocumentFile documentFile) {
        this.name = name;
        this.documentFile = documentFile;
    }

    /**
     * The suffixes are stripped in a fixed order: ".enc" first, then ".db". For example,
     * "Nata-db-a_b.db.enc" becomes "a_b.db.enc", then "a_b.db", then "a_b", then "a b", and
     * finally gets the RTL mark in front. A name ending in ".enc.db" loses only ".db".
     */
    String getDisplayName() {
        String displayName = name;
        if (displayName.startsWith("Nata-db-")) {
            displayName = displayName.substring(8);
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
    public int compareTo(@NonNull NataDBBackupExternalDriveFile o) {
        // Files are ordered by the raw name, not by the display label, so the prefix and suffixes
        // take part in the ordering.
        return name.compareTo(o.name);
    }

    DocumentFile getDocumentFile() {
        return documentFile;
    }

    public String getName() {
        return name;
    }
}

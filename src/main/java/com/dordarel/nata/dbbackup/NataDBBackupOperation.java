/*
 * Kinds of backup work a listener can ask for, or none.
 */
package com.dordarel.nata.dbbackup;

public enum  NataDBBackupOperation {
    NONE,
    BACKUP,
    RESTORE
}

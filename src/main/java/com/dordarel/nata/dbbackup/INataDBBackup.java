/*
 * Contract for running a backup operation that reports back through a listener.
 */
package com.dordarel.nata.dbbackup;

@FunctionalInterface
public interface INataDBBackup {
    void doOperation(INataDBBackupOperationListener backupOpListener);
}

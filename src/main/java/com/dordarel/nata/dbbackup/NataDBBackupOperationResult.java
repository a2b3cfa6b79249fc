/*
 * Outcome of a backup operation: only the no-argument constructor gives success with status "OK";
 * the others give failure with a message from an exception or a format string.
 */
package com.dordarel.nata.dbbackup;

import android.content.Context;

public class NataDBBackupOperationResult {
    private boolean operationOK;
    private String operationStatus;

    public NataDBBackupOperationResult() {
        operationOK = true;
        operationStatus = "OK";
    }

    public NataDBBackupOperationResult(final Exception e) {
        operationOK = false;
        // getMessage can be null, leaving the status null.
        operationStatus = e.getMessage();
    }

    private NataDBBackupOperationResult(String str, Object... args)
    {
        operationOK = false;
        operationStatus = String.format(str, args);
    }

    /**
     * The resource string is a format pattern: "Failed: %s" with "disk" gives "Failed: disk".
     */
    public NataDBBackupOperationResult(final Context context, final int resId, Object... args)
    {
        this(context.getString(resId), args);
    }

    @Override
    public String toString()
    {
        return "DBBackupOperationResult: " + (operationOK ? "OK" : operationStatus);
    }

    public String getOperationStatus() {
        return operationStatus;
    }

    public boolean isOperationOK() {
        return operationOK;
    }
}

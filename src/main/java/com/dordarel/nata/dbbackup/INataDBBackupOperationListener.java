/*
 * Callback that gives an operation its context and kind, and receives its result and dismissal.
 */
package com.dordarel.nata.dbbackup;

import android.content.Context;

public interface INataDBBackupOperationListener {
    Context getActivity();
    NataDBBackupOperation getOperation();
    void operationFinished(NataDBBackupOperationResult result);
    void dismiss();
}

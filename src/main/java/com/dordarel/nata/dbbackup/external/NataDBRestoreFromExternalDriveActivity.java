/*
 * Screen for restoring the app database from a backup on external storage. An adapter fills the
 * expandable list with backup folders and their files, and it tracks which file the user tapped;
 * the restore button stays disabled until then. Confirming the overwrite dialog passes the tapped
 * DocumentFile to the NataDBBackupExternalStorage singleton, and a failed result is shown as a
 * long toast. The list is refiltered on every resume and whenever the show-all handler runs.
 */
package com.dordarel.nata.dbbackup.external;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;

import androidx.documentfile.provider.DocumentFile;

import com.dordarel.nata.R;
import com.dordarel.nata.common.NataFragmentActivity;
import com.dordarel.nata.dbbackup.NataDBBackupOperationResult;

public class NataDBRestoreFromExternalDriveActivity extends NataFragmentActivity {
    private static final String TAG = "DBExternRestoreActivity";

    private NataDBRestoreFromExternalDriveFilesListAdapter filesListAdapter;
    private ExpandableListView backupAndRestoreExpandableListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nata_db_restore_external_drive);
        // A touch outside the window does not finish the activity.
        setFinishOnTouchOutside(false);
        CheckBox showAllCheckBox = findViewById(R.id.backup_and_restore_show_all_check_box);

        backupAndRestoreExpandableListView = findViewById(R.id.backup_and_restore_expandable_list_view);
        Button restoreButton = findViewById(R.id.backup_and_restore_restore_button);
        filesListAdapter = new NataDBRestoreFromExternalDriveFilesListAdapter(this,
                backupAndRestoreExpandableListView, showAllCheckBox, restoreButton);
        backupAndRestoreExpandableListView.setAdapter(filesListAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // Rebuilds the filtered list on each resume, which also disables the restore button until
        // a file is tapped again.
        filesListAdapter.onShowAll();
    }

    public void onBackClick(View view) {
        finish();
    }

    /**
     * The back handler goes through this class's finish(), while cancel reports RESULT_CANCELED
     * and calls the superclass finish() directly.
     */
    public void onCancelClick(View view) {
        setResult(Activity.RESULT_CANCELED);
        super.finish();
    }

    public void onRestoreClick(View view) {
        final NataDBRestoreFromExternalDriveActivity activity = this;
        // Only the positive button does anything; the negative button just lets the dialog close.
        // The restore call returns its result directly, and only a failed result is shown to the
        // user.
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    DocumentFile docFile = filesListAdapter.getSelectedDocumentFile();
                    NataDBBackupOperationResult result = NataDBBackupExternalStorage.getInstance().
                            doRestore(activity, docFile);
                    if (!result.isOperationOK()) {
                        showToastLong(result.getOperationStatus());
                    }
                    break;
            }
        };

        String message = this.getResources().getString(R.string.backup_and_restore_sure_overwrite);
        String yes = this.getResources().getString(R.string.yes);
        String no = this.getResources().getString(R.string.no);

        new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(yes, dialogClickListener).
                setNegativeButton(no, dialogClickListener).
                show();
    }

    public void onShowAll(View view) {
        // Re-binding the adapter before refiltering makes the list rebuild its rows instead of
        // reusing rows drawn for the previous filter.
        backupAndRestoreExpandableListView.setAdapter(filesListAdapter);
        filesListAdapter.onShowAll();
    }

}

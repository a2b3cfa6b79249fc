/*
 * Lets the user pick a database backup stored on Google Drive and returns its Drive id to the
 * caller as the activity result. onCreate wires the list adapter to the list, the show-all check
 * box and the restore button. When an account email is saved, it then fetches the folder listing
 * asynchronously behind a progress dialog and hands the listing to the adapter on the UI thread. A
 * child click in the adapter records the selected id and enables the restore button.
 * onRestoreClick asks for confirmation and returns that id under the "GOOGLE_DRIVE_DRIVE_ID" extra
 * with RESULT_OK, while cancel returns RESULT_CANCELED.
 */
package com.dordarel.nata.dbbackup.google;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;

import com.dordarel.nata.R;
import com.dordarel.nata.common.NataFragmentActivity;
import com.dordarel.nata.dbbackup.NataDBBackup;

/**
 * Restore database activity from Google Drive
 */
public class NataDBRestoreFromGoogleDriveActivity extends NataFragmentActivity {
    private static final String TAG = "DBGoogleRestoreActivity";
    private ExpandableListView backupAndRestoreExpandableListView;
    private NataDBRestoreFromGoogleDriveFilesListAdapter filesListAdapter;

    @SuppressWarnings("UnusedParameters")
    public void onBackClick(View v) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nata_db_restore_google_drive);
        setFinishOnTouchOutside(false);             // Do not close when touched outside
        CheckBox showAllCheckBox = findViewById(R.id.backup_and_restore_show_all_check_box);
        backupAndRestoreExpandableListView = findViewById(R.id.backup_and_restore_expandable_list_view);
        Button restoreButton = findViewById(R.id.backup_and_restore_restore_button);
        filesListAdapter = new NataDBRestoreFromGoogleDriveFilesListAdapter(this, backupAndRestoreExpandableListView,
                showAllCheckBox, restoreButton);
        backupAndRestoreExpandableListView.setAdapter(filesListAdapter);

        String googleDriveLoggedInEmail = NataDBBackup.getGoogleDriveLoggedInEmail(this); // Get prev email used
        // With no saved account no listing is requested, so the list stays empty, the check box
        // stays hidden and the restore button stays disabled.
        if (googleDriveLoggedInEmail.equals("NOT-LOGGED-IN"))
            return;

        ProgressDialog progress = ProgressDialog.show(this, getString(R.string.backup_and_restore_google_drive_restore_title),
                getString(R.string.backup_and_restore_google_drive_reading_files_message));

        // The progress dialog is dismissed in the completion listener so it closes on both success
        // and failure; a failure is only logged and leaves the list empty.
        NataDBBackupGoogleDriveRest.getInstance().listFiles(this, googleDriveLoggedInEmail)
                .addOnSuccessListener(folders -> runOnUiThread(() -> filesListAdapter.setFoldersList(folders)))
                .addOnFailureListener(exception -> Log.e(TAG, ": ", exception))
                .addOnCompleteListener(task -> progress.dismiss());
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // Re-filters the list from the current check box state and disables the restore button, so
        // after returning to this screen a restore needs a fresh file click.
        filesListAdapter.onShowAll();
    }

    @SuppressWarnings("UnusedParameters")
    public void onRestoreClick(View v) {
        final Activity activity = this;
        // Only the positive button is handled; choosing no just closes the dialog and leaves the
        // selection and the activity as they are.
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                    // Yes button clicked
                    String selectedDriveId = filesListAdapter.getSelectedDriveId();
                    // The result reuses the intent that started this activity, with the selected
                    // id added as an extra.
                    Intent data = getIntent();
                    data.putExtra("GOOGLE_DRIVE_DRIVE_ID", selectedDriveId);
                    setResult(RESULT_OK, data);
                    activity.finish();
                }
                break;
            }
        };

        String message = getResources().getString(R.string.backup_and_restore_sure_overwrite);
        String yes = getResources().getString(R.string.yes);
        String no = getResources().getString(R.string.no);
        // Warn user before overwriting
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(yes, dialogClickListener)
                .setNegativeButton(no, dialogClickListener).show();
    }

    @SuppressWarnings({"UnusedParameters", "unused"})
    public void onShowAll(View v) {
        // Re-attaching the adapter resets the list view before the folders are re-filtered for the
        // new check box state.
        backupAndRestoreExpandableListView.setAdapter(filesListAdapter);
        filesListAdapter.onShowAll();
    }

    @SuppressWarnings("UnusedParameters")
    public void onCancelClick(View v) {
        setResult(RESULT_CANCELED);
        super.finish();
    }
}

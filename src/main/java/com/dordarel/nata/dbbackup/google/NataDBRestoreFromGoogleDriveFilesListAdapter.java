/*
 * Backs the two-level restore list, where each group is a backup folder on Google Drive and each
 * child is a backup file in it. The full sorted listing is kept in orgFoldersList. updateData
 * copies into foldersList either every folder or, while the show-all check box is unchecked, only
 * the current device's folders, and all counts and getters read foldersList. Clicking a child
 * stores its Drive id, highlights its row and enables the restore button, and onShowAll disables
 * that button again whenever the filter is re-applied. The check box starts hidden and disabled
 * and appears once any folder has been received.
 */
package com.dordarel.nata.dbbackup.google;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.api.client.util.Lists;
import com.dordarel.nata.R;
import com.dordarel.nata.common.NataScreenUtils;

import java.util.Collections;
import java.util.List;

class NataDBRestoreFromGoogleDriveFilesListAdapter extends BaseExpandableListAdapter
        implements ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener {
    private static final String TAG = "DBGoogleRestoreAdapter";
    /**
     * Complete listing as received and sorted; foldersList is the filtered copy the list actually
     * shows.
     */
    private List<NataDBBackupGoogleDriveFolder> orgFoldersList = Lists.newArrayList();
    private List<NataDBBackupGoogleDriveFolder> foldersList = Lists.newArrayList();
    private Context context;
    private CheckBox showAllCheckBox;
    private Button restoreButton;
    /**
     * Row view currently highlighted, kept so its background can be cleared when another row is
     * clicked.
     */
    private View currentView;
    /**
     * Drive id of the last clicked file; stays null until a child is clicked.
     */
    private String selectedDriveId = null;

    NataDBRestoreFromGoogleDriveFilesListAdapter(Context context, ExpandableListView backupAndRestoreExpandableListView,
            CheckBox showAllCheckBox, Button restoreButton) {
        this.context = context;
        this.showAllCheckBox = showAllCheckBox;
        this.restoreButton = restoreButton;
        // Hidden until setFoldersList receives at least one folder, so the filter cannot be
        // toggled while nothing is loaded.
        showAllCheckBox.setEnabled(false);
        showAllCheckBox.setVisibility(View.GONE);
        restoreButton.setEnabled(false);
        // Group indicators are removed and both group and child clicks are routed to this adapter.
        backupAndRestoreExpandableListView.setGroupIndicator(null);
        backupAndRestoreExpandableListView.setOnGroupClickListener(this);
        backupAndRestoreExpandableListView.setOnChildClickListener(this);
        initView();
    }

    @Override
    public int getGroupCount() {
        return foldersList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Positions past the filtered list yield an empty group instead of an
        // IndexOutOfBoundsException.
        if (groupPosition >= foldersList.size())
            return 0;
        return foldersList.get(groupPosition).getFilesList().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        if (groupPosition >= foldersList.size())
            return null;
        return foldersList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        if (groupPosition >= foldersList.size())
            return null;
        List<NataDBBackupGoogleDriveFile> filesList = foldersList.get(groupPosition).getFilesList();
        if (childPosition >= filesList.size())
            return null;
        return filesList.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions and hasStableIds returns false, so the same id can refer to a
        // different folder after the filter changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }


    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        NataDBBackupGoogleDriveFolder folder = (NataDBBackupGoogleDriveFolder) getGroup(groupPosition);
        // A single folder is shown with the blank folder layout
        boolean isFolderHidden = getGroupCount() == 1;
        // For example, with three folders of which one belongs to this device and show-all
        // unchecked, the single remaining group gets the blank layout and its name is built with
        // isFolderHidden set to true.
        if (isFolderHidden) {
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.layout_db_restore_google_folder_blank, parent, false);
            }
        } else {
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.layout_db_restore_google_folder, parent, false);
            }
        }
        ExpandableListView eLV = (ExpandableListView) parent;
        // Each group is expanded as it is drawn, so every file is visible without tapping its
        // folder.
        eLV.expandGroup(groupPosition);
        TextView deviceNameTextView = convertView.findViewById(R.id.fileFolderTextView);
        deviceNameTextView.setText(folder.getDisplayName(context, isFolderHidden));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        NataDBBackupGoogleDriveFile file = (NataDBBackupGoogleDriveFile) getChild(groupPosition, childPosition);
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.layout_db_restore_google_file, parent, false);
        }
        TextView fileNameTextView = convertView.findViewById(R.id.fileFolderTextView);
        fileNameTextView.setText(file.getDisplayName());
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // Returning false lets the list run its default group click handling.
        return false;   // Let the list handle group clicks
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        NataDBBackupGoogleDriveFile file = (NataDBBackupGoogleDriveFile) getChild(groupPosition, childPosition);
        if (file != null) {
            selectedDriveId = file.getDriveId();
        } else {
            selectedDriveId = null;
        }
        // Move the highlight to the clicked row
        if (currentView != null) {
            currentView.setBackgroundColor(Color.TRANSPARENT);
        }
        // The previously highlighted row is cleared first, then the clicked row is tinted and
        // remembered for the next click.
        v.setBackgroundColor(NataScreenUtils.getColorFromResID(context, R.color.popup_title_color));
        currentView = v;
        restoreButton.setEnabled(true);
        return true;
    }

    void setFoldersList(List<NataDBBackupGoogleDriveFolder> foldersList) {
        // The caller's list is kept by reference and sorted in place by the folders' natural
        // ordering, then filtered into foldersList.
        orgFoldersList = foldersList;
        Collections.sort(orgFoldersList);
        updateData();
        notifyDataSetChanged();
    }

    private void updateData() {
        // Cleared first so repeated calls replace the shown folders instead of appending to them.
        foldersList.clear();
        if (showAllCheckBox.isChecked()) {
            foldersList.addAll(orgFoldersList);
        } else {
            for (NataDBBackupGoogleDriveFolder folder : orgFoldersList) {
                if (folder.isCurrentDeviceFolder())
                    foldersList.add(folder);
            }
        }
        // The check box is made visible only here and is never hidden again, so it stays shown
        // after the first non-empty listing.
        if (orgFoldersList.size() > 0) {
            showAllCheckBox.setVisibility(View.VISIBLE);
            showAllCheckBox.setEnabled(true);
        }
        printFolders();
    }

    private void printFolders() {
        Log.d(TAG, "DB Folders:");
        for (NataDBBackupGoogleDriveFolder folder : foldersList) {
            Log.d(TAG, folder.getName() + " (ID: " + folder.getDriveId() + ")" +
                    ((folder.isCurrentDeviceFolder()) ? " Current" : ""));
            for (NataDBBackupGoogleDriveFile file : folder.getFilesList()) {
                Log.d(TAG, "\t" + file.getName() + " (ID: " + file.getDriveId() + ")");
            }
        }
    }

    void onShowAll() {
        // After any re-filter the user must click a file again before restoring, even though
        // selectedDriveId keeps its previous value.
        restoreButton.setEnabled(false);
        updateData();
        notifyDataSetChanged();
    }

    private void initView() {
        // No row is highlighted until the first child click.
        currentView = null;
    }

    String getSelectedDriveId() {
        return selectedDriveId;
    }
}

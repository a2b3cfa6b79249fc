/*
 * Adapter and click listener for the external-storage restore list, where groups are backup
 * folders and children are backup files. The constructor loads every folder from
 * NataDBBackupExternalStorage and sorts them into a static master list. updateData then copies
 * either all of them or only the current device's folders into the displayed list, depending on
 * the show-all checkbox. Tapping a file records its DocumentFile, highlights the row and enables
 * the restore button. onShowAll refilters, notifies the list and disables the button again, so a
 * fresh tap is needed before restoring.
 */
package com.dordarel.nata.dbbackup.external;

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

import androidx.documentfile.provider.DocumentFile;

import com.google.api.client.util.Lists;
import com.dordarel.nata.R;
import com.dordarel.nata.common.NataScreenUtils;

import java.util.Collections;
import java.util.List;

class NataDBRestoreFromExternalDriveFilesListAdapter
        extends BaseExpandableListAdapter
        implements ExpandableListView.OnGroupClickListener,
        ExpandableListView.OnChildClickListener {

    private static final String TAG = "DBGoogleRestoreAdapter";

    private Context context;
    private View currentView;
    private CheckBox showAllCheckBox;
    private Button restoreButton;

    /**
     * Static, so the full folder list is shared by every instance and is replaced each time an
     * adapter is constructed; foldersList holds the filtered subset the list actually shows.
     */
    private static List<NataDBBackupExternalDriveFolder> orgFoldersList = Lists.newArrayList();
    private List<NataDBBackupExternalDriveFolder> foldersList = Lists.newArrayList();
    /**
     * Null until a file row is tapped; onShowAll leaves it set but disables the restore button.
     */
    private DocumentFile selectedDocumentFile = null;

    NataDBRestoreFromExternalDriveFilesListAdapter(Context context, ExpandableListView expandableListView,
                                CheckBox showAllCheckBox, Button restoreButton) {
        this.context = context;
        this.showAllCheckBox = showAllCheckBox;
        this.restoreButton = restoreButton;

        // The show-all checkbox starts hidden and disabled, and updateData reveals it once at
        // least one folder exists.
        showAllCheckBox.setEnabled(false);
        showAllCheckBox.setVisibility(View.GONE);
        restoreButton.setEnabled(false);

        // No expand arrow is drawn, which fits getGroupView expanding every group as it is drawn.
        expandableListView.setGroupIndicator(null);
        expandableListView.setOnGroupClickListener(this);
        expandableListView.setOnChildClickListener(this);

        initView();

        orgFoldersList = NataDBBackupExternalStorage.getInstance().getAllFolders(context);
        Collections.sort(orgFoldersList);

        updateData();
    }

    @Override
    public int getGroupCount() {
        return foldersList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Positions past the end of the filtered list yield 0 here and null in the getters below,
        // instead of throwing.
        if (groupPosition >= foldersList.size()) {
            return 0;
        }
        return foldersList.get(groupPosition).getFilesList().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        if (groupPosition >= foldersList.size()) {
            return null;
        }
        return foldersList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        if (groupPosition >= foldersList.size()) {
            return null;
        }
        NataDBBackupExternalDriveFolder folder = foldersList.get(groupPosition);
        List<NataDBBackupExternalDriveFile> filesList = folder.getFilesList();
        if (childPosition >= filesList.size()) {
            return null;
        }
        return filesList.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Ids are plain positions, so they change whenever the filter changes, and stable ids are
     * reported as false.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        NataDBBackupExternalDriveFolder folder = (NataDBBackupExternalDriveFolder) getGroup(groupPosition);
        TextView tv;

        // With exactly one folder the group row uses the blank folder layout, otherwise the normal
        // folder layout; singleGroup is also passed to the folder's display-name method. In both
        // cases the group is expanded each time it is drawn.
        boolean singleGroup = getGroupCount() == 1;

        if (singleGroup) {
            if(convertView == null) {
                LayoutInflater layoutInflater = LayoutInflater.from(context);
                convertView = layoutInflater.inflate(R.layout.layout_db_restore_google_folder_blank,
                        parent, false);
            }
        }else {
            if (convertView == null) {
                LayoutInflater layoutInflater = LayoutInflater.from(context);
                convertView = layoutInflater.inflate(R.layout.layout_db_restore_google_folder,
                        parent, false);
            }
        }
        ((ExpandableListView) parent).expandGroup(groupPosition);

        tv = convertView.findViewById(R.id.fileFolderTextView);
        String displayName = folder.getDisplayName(context, singleGroup);
        tv.setText(displayName);

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        NataDBBackupExternalDriveFile file = (NataDBBackupExternalDriveFile) getChild(groupPosition, childPosition);
        TextView tv;

        if (convertView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            convertView = layoutInflater.inflate(R.layout.layout_db_restore_google_file,
                    parent, false);
        }

        tv = convertView.findViewById(R.id.fileFolderTextView);
        tv.setText(file.getDisplayName());

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        return false;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v,
                                int groupPosition, int childPosition, long id) {
        // A position with no file clears the selection to null.
        NataDBBackupExternalDriveFile file = (NataDBBackupExternalDriveFile) getChild(groupPosition, childPosition);

        if (file != null) {
            selectedDocumentFile = file.getDocumentFile();
        } else {
            selectedDocumentFile = null;
        }

        // Only one row is highlighted at a time: the previously tapped row view is reset to
        // transparent before the new one is coloured and remembered.
        if (currentView != null) {
            currentView.setBackgroundColor(Color.TRANSPARENT);
        }

        v.setBackgroundColor(NataScreenUtils.getColorFromResID(context, R.color.popup_title_color));

        currentView = v;

        // Any file-row tap enables restore, and returning true marks the click as handled.
        restoreButton.setEnabled(true);

        return true;
    }

    private void updateData() {
        foldersList.clear();

        // When unchecked, only folders flagged as the current device's are shown, so the list can
        // be empty even when backups from other devices exist.
        if (showAllCheckBox.isChecked()) {
            foldersList.addAll(orgFoldersList);
        }else {
            for (NataDBBackupExternalDriveFolder folder : orgFoldersList) {
                if (folder.isCurrentDeviceFolder()) {
                    foldersList.add(folder);
                }
            }
        }

        // The checkbox is shown when any folder exists at all, filtered or not, so the user can
        // reveal other devices' folders; nothing here hides it again.
        if (orgFoldersList.size() > 0) {
            showAllCheckBox.setVisibility(View.VISIBLE);
            showAllCheckBox.setEnabled(true);
        }

        printFolders();
    }

    private void printFolders() {
        Log.d(TAG, "DB Folders:");

        for(NataDBBackupExternalDriveFolder folder : foldersList){
            Log.d(TAG, folder.getName() + " " + (folder.isCurrentDeviceFolder() ? " Current" : ""));
            List<NataDBBackupExternalDriveFile> list = folder.getFilesList();
            for (NataDBBackupExternalDriveFile file : list) {
                Log.d(TAG, "\t" +file.getName());
            }
        }
    }

    void onShowAll() {
        // The restore button is disabled before refiltering, so a new file tap is needed to enable
        // it; notifyDataSetChanged then redraws from the new foldersList.
        restoreButton.setEnabled(false);
        updateData();
        notifyDataSetChanged();
    }

    private void initView() {
        currentView = null;
    }

    DocumentFile getSelectedDocumentFile() {
        return selectedDocumentFile;
    }

}

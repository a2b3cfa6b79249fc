/*
 * Backs a settings list that shows hair color companies as groups and their product lines as
 * children, all read from and written to a HairColorCompanyData loaded through NataDB. It is also
 * the list's click listener: a tap highlights one row, a second tap on that row clears it, and the
 * add and remove buttons are relabeled and enabled to fit the selection. Selection lives in
 * currentView, currentGroupPosition and currentViewIsCompany, which initView resets together.
 * Callers read the selection through getSelectedItemText and isCompanySelected before calling the
 * add or remove methods, and call saveToDB to persist edits.
 */
package com.dordarel.nata.settings;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.dordarel.nata.R;
import com.dordarel.nata.common.NataScreenUtils;
import com.dordarel.nata.db.NataDB;
import com.dordarel.nata.haircolor.HairColorCompanyData;

class SettingsHairColorCompanyAdapter
        extends BaseExpandableListAdapter
        implements ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener {

    private Context context;
    private HairColorCompanyData companyData;

    /**
     * Group of the last clicked row, or -1 when nothing is selected.
     */
    private int currentGroupPosition;
    private boolean currentViewIsCompany;
    /**
     * The highlighted row view, or null when nothing is selected.
     */
    private View currentView;
    private Button hairColorAddButton;
    private Button hairColorRemoveButton;
    private NataDB nataDB;

    //constructor
    SettingsHairColorCompanyAdapter(Context context, ExpandableListView pListView, Button hairColorAddButton, Button hairColorRemoveButton) {
        this.context = context;
        this.hairColorAddButton = hairColorAddButton;
        this.hairColorRemoveButton = hairColorRemoveButton;

        companyData = new HairColorCompanyData();
        nataDB = new NataDB(context);
        // Sets the selection state to "nothing selected" before any click can arrive, so the
        // button setup at the end shows the add-company state.
        initView();
        nataDB.hairColorCompanyDataLoad(companyData);

        // setting list view listeners
        pListView.setGroupIndicator(null);
        pListView.setOnGroupClickListener(this);
        pListView.setOnChildClickListener(this);
        setButtonsEnableAndText();
    }

    /**
     * Persists every in-memory edit through the same NataDB instance the data was loaded from.
     */
    void saveToDB() {
        companyData.saveToDB(context, nataDB);
    }

    @Override
    public Object getChild(int groupPosition, int childPosistion) {
        // This will return the child
        return companyData.getProductLine(groupPosition, childPosistion);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions and hasStableIds reports false, because removing a company or
        // product line shifts the positions after it.
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition,
                             final int childPosition,
                             boolean isLastChild,
                             View convertView, ViewGroup parent) {

        // Reuses the recycled row when the list offers one, and inflates a new row only when
        // convertView is null.
        final String productLine = (String) getChild(groupPosition, childPosition);
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_settings_hair_color_product_line, parent, false);
        }

        TextView txtListChild = (TextView) convertView.findViewById(R.id.lblListItem);
        txtListChild.setText(productLine);
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // This will return the child count
        return companyData.getProductLineCount(groupPosition);
    }


    @Override
    public Object getGroup(int groupPosition) {
        // This will return the parent
        return companyData.getCompany(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public int getGroupCount() {
        // This will return the parent count
        return companyData.getCompanyCount();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        String company = (String) getGroup(groupPosition);
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_settings_hair_color_company, parent, false);
        }

        // Group is drawn bold
        TextView lblListHeader = (TextView) convertView.findViewById(R.id.lblListHeader);
        lblListHeader.setTypeface(null, Typeface.BOLD);
        lblListHeader.setText(company);

        // Expand the menu
        ExpandableListView mExpandableListView = (ExpandableListView) parent;
        // Each group expands whenever it is drawn. Because onGroupClick consumes group taps,
        // groups therefore never collapse.
        mExpandableListView.expandGroup(groupPosition);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // Both group and child clicks record their group, so removeProductLine can later find the
        // company that owns a selected line.
        this.currentGroupPosition = groupPosition;
        return handleItemClick(v, true);
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        this.currentGroupPosition = groupPosition;
        return handleItemClick(v, false);
    }

    /**
     * Always returns true so the list skips its default handling, including collapsing groups.
     */
    private boolean handleItemClick(View v, boolean isGroup) {
        this.currentViewIsCompany = isGroup;
        if (null != currentView) {
            if (currentView == v) {
                // Deselection of the currently selected item
                currentView.setBackgroundColor(Color.TRANSPARENT);
                initView();
                setButtonsEnableAndText();
                return true;
            } else {
                // clear the previous selection
                currentView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
        // Highlights the newly tapped row; the old one was cleared just above, so only one row is
        // ever colored.
        v.setBackgroundColor(NataScreenUtils.getColorFromResID(context, R.color.button_background_stroke_color));
        currentView = v;
        setButtonsEnableAndText();
        return true;
    }

    // assumes currentView and currentViewIsCompany are filled correctly
    private void setButtonsEnableAndText() {
        // Three states: nothing selected (only add company), company selected (add product line or
        // delete company), product line selected (only delete line).
        if (null == currentView) {
            hairColorRemoveButton.setEnabled(false);
            hairColorRemoveButton.setText(R.string.delete);

            hairColorAddButton.setEnabled(true);
            hairColorAddButton.setText(R.string.settings_hair_color_add_company_button);
            // Reset so isCompanySelected reports false when nothing is selected.
            currentViewIsCompany = false; // This field is irrelevant

        } else {
            hairColorRemoveButton.setEnabled(true);
            if (currentViewIsCompany) {
                hairColorAddButton.setEnabled(true);
                hairColorAddButton.setText(R.string.settings_hair_color_add_product_line_button);
                hairColorRemoveButton.setText(R.string.settings_hair_color_delete_company_button);
            } else {
                hairColorAddButton.setEnabled(false);
                hairColorAddButton.setText(R.string.add_new);
                hairColorRemoveButton.setText(R.string.settings_hair_color_delete_product_line_button);
            }
        }
    }


    /**
     * Reads the label of the highlighted row, using the header id for a company and the item id
     * for a product line; returns null with no selection.
     */
    String getSelectedItemText() {
        if (null == currentView) {
            return null;
        } else {
            TextView lbl;
            if (currentViewIsCompany)
                lbl = (TextView) currentView.findViewById(R.id.lblListHeader);
            else
                lbl = (TextView) currentView.findViewById(R.id.lblListItem);
            return lbl.getText().toString();
        }
    }

    boolean isCompanySelected() {
        return currentViewIsCompany;
    }


    boolean addCompany(String companyName) {
        return companyData.addCompany(companyName);
    }

    /**
     * On success the selection is cleared, since the highlighted row may belong to the removed
     * company.
     */
    boolean removeCompany(String companyName) {
        boolean res = companyData.removeCompany(companyName);
        if (res) {
            initView();
            setButtonsEnableAndText();
        }
        return res;
    }


    boolean addProductLine(String companyName, String productLineName) {
        return companyData.addProductLine(companyName, productLineName);
    }

    boolean removeProductLine(String productLineName) {
        // The company comes from the last clicked group and is null when nothing is selected.
        String companyName = getCurrentCompany();
        boolean res = companyData.removeProductLine(companyName, productLineName);
        if (res) {
            initView();
            setButtonsEnableAndText();
        }
        return res;
    }


    @Override
    public boolean hasStableIds() {
        return false;
    }

    private String getCurrentCompany() {
        if (currentGroupPosition == -1) {
            return null;
        }
        return companyData.getCompany(currentGroupPosition);
    }

    private void initView() {
        // Clears the highlight before dropping the reference, so no row stays colored after a
        // reset.
        if (null != currentView) currentView.setBackgroundColor(Color.TRANSPARENT);
        this.currentView = null;
        this.currentGroupPosition = -1;
        this.currentViewIsCompany = false;
    }
}

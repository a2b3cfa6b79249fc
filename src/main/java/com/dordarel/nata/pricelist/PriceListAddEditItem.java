/*
 * Dialog-style activity that adds or edits one price list item. An item is either single (name,
 * duration, price, hair colour flag) or a group (name, price, and a list of child items each with
 * name, duration and count). The INTENT_TYPE extra picks the mode. "Add" and "AddNotSave" start
 * with empty fields and a type choice. Any other value loads the stored item named by
 * INTENT_PRICE_LIST_ITEM_ID, and its type cannot change. Child items live in the inner adapter's
 * list: a nested NataDialog adds them, and a remove button that is enabled only while a row is
 * selected takes them out. onOKClick validates the fields, then builds or updates the item, and
 * then either saves it and returns INTENT_RESULT_UPDATED_VAL, or hands the item itself back under
 * INTENT_RESULT_KEY.
 */
package com.dordarel.nata.pricelist;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.dordarel.nata.R;
import com.dordarel.nata.common.NataClickListenerAdapter;
import com.dordarel.nata.common.NataDialog;
import com.dordarel.nata.common.NataFragmentActivity;
import com.dordarel.nata.common.NataGeneralParams;
import com.dordarel.nata.common.NataRecyclerView;
import com.dordarel.nata.common.NataRecyclerViewAdapter;
import com.dordarel.nata.db.NataDB;

import java.util.List;

public class PriceListAddEditItem extends NataFragmentActivity {
    private static final String TAG = "PriceListAddEditItem";

    // Intent Input
    public static final String INTENT_TYPE = "Type";
    public static final String INTENT_TYPE_ADD = "Add";
    public static final String INTENT_TYPE_EDIT = "Edit";
    public static final String INTENT_TYPE_ADD_NOT_SAVE = "AddNotSave";
    /**
     * The extra holds a long item ID. In edit mode, 0 or an ID with no stored item closes the
     * activity at once.
     */
    public static final String INTENT_PRICE_LIST_ITEM_ID = "ClientID";
    // Intent REQUEST
    public static final int INTENT_REQUEST_UPDATE = 17;
    public static final int INTENT_REQUEST_ADD_NOT_SAVE = 18;
    // Intent Result
    public static final String INTENT_RESULT_KEY = "RESULT";
    /**
     * String values returned under INTENT_RESULT_KEY. When the item is not saved, the same key
     * carries the PriceListItem instead.
     */
    public static final String INTENT_RESULT_UPDATED_VAL = "RESULT_UPDATED";
    public static final String INTENT_RESULT_CANCELED_VAL = "RESULT_CANCELED";

    private RadioButton singleItemRadioButton;
    private EditText itemNameEditText;
    private EditText durationEditText;
    private EditText priceEditText;
    private CheckBox includeInHairColorCheckBox;

    private ItemsTableRecyclerViewAdapter itemsTableRecyclerViewAdapter;
    private NataRecyclerView itemsTableRecyclerView;
    private ImageButton itemRemoveButton;

    private ViewGroup includeInHairColorLayout;
    private ViewGroup durationLayout;

    private Resources resources;
    private String title;
    /**
     * Raw INTENT_TYPE extra, which may be null. It sets isAdd in onCreate, and onOKClick reads it
     * again to choose between saving and returning the item.
     */
    private String type;
    private boolean isAdd;
    /**
     * Localised word for minutes, appended to each child's duration in the list rows.
     */
    private String minutes;

    private NataDB nataDB;
    /**
     * Stored item loaded in edit mode, null in add mode. onOKClick changes this object in place,
     * and onItemAddClick uses its ID as the parent of new children.
     */
    private PriceListItem editPriceListItem = null;
    private ViewGroup itemsGroupListLayout;


    public void onBackClick(View v) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_price_list_add_dialog);

        // Keeps the dialog open when the user touches outside it, so entered data is not lost.
        setFinishOnTouchOutside(false);
        removeBackgroundDrawable();

        // Get info from the intent
        Intent intent = getIntent();
        type = intent.getStringExtra(INTENT_TYPE);

        resources = getResources();
        minutes = resources.getString(R.string.calendar_minutes);

        nataDB = new NataDB(this);

        // For example, "Add" or "AddNotSave" gives true; "Edit", null or any other value gives
        // edit mode, which then needs an item ID.
        isAdd = (!Strings.isNullOrEmpty(type) && (type.equals(INTENT_TYPE_ADD) || type.equals(INTENT_TYPE_ADD_NOT_SAVE)));
        title = isAdd ? resources.getString(R.string.price_list_edit_title_add) : resources.getString(R.string.price_list_edit_title_edit);

        String currencySign = NataGeneralParams.getCurrencySign(this, getResources());

        TextView titleTextView = findViewById(R.id.add_item_text_title);
        singleItemRadioButton = findViewById(R.id.radio_single_item);
        itemNameEditText = findViewById(R.id.item_text);
        durationEditText = findViewById(R.id.duration_text);
        priceEditText = findViewById(R.id.price_text);
        TextView currencyTextView = findViewById(R.id.price_list_edit_currency_label);

        includeInHairColorCheckBox = findViewById(R.id.includeInHairColorCheckBox);
        includeInHairColorLayout = findViewById(R.id.include_in_hair_color_group);
        durationLayout = findViewById(R.id.duration_group);
        itemsGroupListLayout = findViewById(R.id.items_group_list_layout);
        itemsTableRecyclerView = findViewById(R.id.itemsTableRecyclerView);
        itemRemoveButton = findViewById(R.id.button_item_remove);

        // Setting text to the labels
        titleTextView.setText(title);
        currencyTextView.setText(currencySign);

        RadioGroup radioGroup = findViewById(R.id.radio_group);
        TextView editTitleLabel = findViewById(R.id.edit_title_label);

        // Starts empty. For a group in edit mode it is replaced by the list from getChildrenList,
        // and the adapter then works on that list.
        List<PriceListItem> itemsList = Lists.newArrayList();

        if (isAdd) {
            singleItemRadioButton.setChecked(true);
            itemNameEditText.setText("");
            durationEditText.setText("");
            priceEditText.setText("");
            includeInHairColorCheckBox.setChecked(false);
            radioGroup.setVisibility(View.VISIBLE);
            editTitleLabel.setVisibility(View.GONE);
            // Add mode starts as a single item: the duration and hair colour fields are shown and
            // the child list is hidden.
            showComponents(true);
        } else {
            // Edit mode needs a non-zero ID that resolves to a stored item; otherwise the
            // activity closes here.
            long priceListID = intent.getLongExtra(INTENT_PRICE_LIST_ITEM_ID, 0);
            if (priceListID == 0) {
                finish();
                return;
            }

            editPriceListItem = nataDB.priceListGetItemByID(priceListID);
            if (editPriceListItem == null) {
                finish();
                return;
            }

            itemNameEditText.setText(editPriceListItem.getItemName());
            durationEditText.setText(String.valueOf(editPriceListItem.getDuration()));
            // On OK this field is parsed with Float.parseFloat, so the text placed here must stay
            // in a form it accepts: a locale's decimal comma becomes a point.
            priceEditText.setText(editPriceListItem.getPriceFormattedString().replace(',', '.'));
            includeInHairColorCheckBox.setChecked(editPriceListItem.isIncludeInHairColor());
            // Set Cursor to end of data.
            itemNameEditText.setSelection(itemNameEditText.getText().length());

            // In edit mode the type is fixed, so the radio group is hidden and a label names the
            // type instead.
            radioGroup.setVisibility(View.GONE);
            editTitleLabel.setVisibility(View.VISIBLE);

            if (editPriceListItem.getType() == PriceListItem.Type.SINGLE) {
                editTitleLabel.setText(R.string.price_list_edit_item_type_single);
                showComponents(true);
            } else { // Show Items (in Group)
                editTitleLabel.setText(R.string.price_list_edit_item_type_group);
                showComponents(false);
                itemsList = this.editPriceListItem.getChildrenList();
            }
        }

        NataGeneralParams gp = NataGeneralParams.getInstance(this);

        // Only the checkbox and its label are hidden. onOKClick still reads the checkbox, which
        // holds false in add mode and the stored flag in edit mode.
        if (!gp.isHairColorSupport()) {
            TextView includeInHairColorTextview = findViewById(R.id.includeInHairColorLabel);
            includeInHairColorCheckBox.setVisibility(View.GONE);
            includeInHairColorTextview.setVisibility(View.GONE);
        }

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);

        itemsTableRecyclerViewAdapter = new ItemsTableRecyclerViewAdapter(this, itemsList);
        itemsTableRecyclerView.setLayoutManager(linearLayoutManager);
        itemsTableRecyclerView.setAdapter(itemsTableRecyclerViewAdapter);
        itemsTableRecyclerView.setAutoUnSelect(true);
        itemsTableRecyclerView.setNestedScrollingEnabled(false);
        // The remove button is enabled while a row is selected, and onUnSelect disables it again.
        itemsTableRecyclerView.setNataClickListener(new NataClickListenerAdapter() {
            @Override
            public boolean onItemClick(int position, View v) {
                // Enable Delete button
                itemRemoveButton.setEnabled(true);
                return false;

            }

            @Override
            public void onUnSelect() {
                itemRemoveButton.setEnabled(false);
            }
        });

        // Initially disable the Delete Button
        itemRemoveButton.setEnabled(false);

        // Show keyboard
        showKeyboard(itemNameEditText);
    }

    /**
     * User clicked on OK Button,
     *
     * @param v View
     */
    public void onOKClick(View v) {
        // In add mode the radio button picks the type; in edit mode the stored type is kept.
        // Fields are checked in this order: name, duration (single items only), price. The first
        // failure shows an error and leaves the dialog open.
        PriceListItem.Type type = isAdd ? (singleItemRadioButton.isChecked() ? PriceListItem.Type.SINGLE : PriceListItem.Type.GROUP): editPriceListItem.getType();
        String itemName = itemNameEditText.getText().toString();
        String duration = durationEditText.getText().toString();
        String price = priceEditText.getText().toString();
        boolean isHairColor = includeInHairColorCheckBox.isChecked();

        // Validate Entries
        if (itemName.length() == 0) {
            showErrorMessage(title, R.string.price_list_edit_item_cannot_be_empty);
            return;
        }

        // Group items keep a duration of 0, because their duration field is hidden and never
        // parsed.
        int durationInt = 0;
        if (type == PriceListItem.Type.SINGLE) {
            if (duration.length() == 0) {
                showErrorMessage(title, R.string.price_list_edit_duration_cannot_be_empty);
                return;
            }

            // Check that the entry is an integer
            try {
                // For example, "45" gives 45, while "45.5" or "abc" shows the not-a-number error.
                durationInt = Integer.parseInt(duration);
            } catch (NumberFormatException e) {
                showErrorMessage(title, R.string.price_list_edit_duration_is_not_a_number);
                return;
            }
        }

        if (price.length() == 0) {
            showErrorMessage(title, R.string.price_list_edit_price_cannot_be_empty);
            return;
        }

        // Check that the entry is float
        float priceFloat = 0;
        try {
            // For example, "12.50" parses to 12.5, but "12,50" is rejected, which is why edit mode
            // writes the price with a point.
            priceFloat = Float.parseFloat(price);
        } catch (NumberFormatException e) {
            showErrorMessage(title, R.string.price_list_edit_price_is_not_a_number);
            return;
        }

        // The adapter's list is taken whichever type is chosen, and it is stored as the item's
        // children.
        List<PriceListItem> itemsList = this.itemsTableRecyclerViewAdapter.getItemsList();
        PriceListItem priceListItem;
        if (isAdd) {
            priceListItem = new PriceListItem(type, itemName, durationInt, priceFloat,
                    isHairColor, itemsList);
        } else {
            // In edit mode the loaded object is updated in place, so it keeps its ID and type.
            priceListItem = this.editPriceListItem;
            priceListItem.setItemName(itemName);
            priceListItem.setDuration(durationInt);
            priceListItem.setPrice(priceFloat);
            priceListItem.setIncludeInHairColor(isHairColor);
            priceListItem.setChildrenList(itemsList);
        }

        // If Mode is to be for Add to Calendar, then just return the added item to the Parent
        if (Strings.isNullOrEmpty(this.type) || this.type.equals(INTENT_TYPE_ADD_NOT_SAVE)) {
            // When INTENT_TYPE is null, empty or "AddNotSave", nothing is written to the database;
            // the caller gets the item object under INTENT_RESULT_KEY.
            finish(RESULT_OK, priceListItem);
        } else {
            // Save Item in DB. Notify Parent List
            nataDB.priceListSaveItem(this, priceListItem);
            // Otherwise the item is saved, and the caller receives only the updated marker and
            // reloads from the database.
            finish(RESULT_OK, INTENT_RESULT_UPDATED_VAL);
        }
        hideKeyboard(itemNameEditText);
    }

    /**
     * User clicked on Cancel Button
     *
     * @param v View
     */
    public void onCancel(View v) {
        // Cancel returns RESULT_CANCELED with the cancelled marker under the same key.
        finish(RESULT_CANCELED, INTENT_RESULT_CANCELED_VAL);
        hideKeyboard(itemNameEditText);
    }


    /**
     * Finishes this Activity with the specified result code, returning the given item
     * (used when the item is not saved but handed back to the caller)
     *
     * @param resultCode     int
     * @param priceListItem PriceListItem
     */
    public void finish(int resultCode, PriceListItem priceListItem) {
        // The launching intent is reused as the result, so the caller also gets back its own
        // extras, such as INTENT_TYPE.
        Intent intent = getIntent();
        intent.putExtra(INTENT_RESULT_KEY, priceListItem);
        setResult(resultCode, intent);

        super.finish();
    }

    /**
     * Finishes this Activity with the specified result code and result string value
     *
     * @param resultCode     int
     * @param dateStringMode String
     */
    public void finish(int resultCode, String dateStringMode) {
        // Same as the overload above, but returns a string marker instead of an item.
        Intent intent = getIntent();
        intent.putExtra(INTENT_RESULT_KEY, dateStringMode);
        setResult(resultCode, intent);

        super.finish();
    }

    /**
     * true gives the single-item layout, with the hair colour and duration groups visible and the
     * child list hidden; false gives the reverse. The name and price fields stay visible in both.
     */
    private void showComponents(boolean show) {
        int visibilityItems = show ? View.VISIBLE : View.GONE;
        int visibilityList = show ? View.GONE : View.VISIBLE;

        includeInHairColorLayout.setVisibility(visibilityItems);
        durationLayout.setVisibility(visibilityItems);
        itemsGroupListLayout.setVisibility(visibilityList);
    }

    /**
     * The radio handlers only switch visibility; onOKClick reads the chosen type from the radio
     * button.
     */
    public void onSingleClick(View v) {
        showComponents(true);
    }

    public void onGroupClick(View v) {
        showComponents(false);
    }

    public void onItemAddClick(View v) {
        // Nested dialog for one child item. Its local EditText variables hide the activity fields
        // with the same names.
        final NataDialog dlg = new NataDialog(this, R.layout.layout_price_list_add_dialog_list_items);
        final String titleItem = resources.getString(R.string.price_list_edit_title_add);

        // Set Components
        TextView editTitleLabel = dlg.findViewById(R.id.add_item_text_title);
        final EditText itemNameEditText = dlg.findViewById(R.id.item_text);
        final EditText durationEditText = dlg.findViewById(R.id.duration_text);
        final EditText countEditText = dlg.findViewById(R.id.count_text);

        editTitleLabel.setText(titleItem);
        itemNameEditText.setText("");
        durationEditText.setText("");
        countEditText.setText("");

        Button buttonOK = dlg.findViewById(R.id.dialogButtonOK);
        buttonOK.setOnClickListener(view -> {
            String itemName = itemNameEditText.getText().toString();
            String duration = durationEditText.getText().toString();
            String count = countEditText.getText().toString();

            // Validate Entries
            if (itemName.length() == 0) {
                showErrorMessage(titleItem, R.string.price_list_edit_item_cannot_be_empty);
                return;
            }

            if (duration.length() == 0) {
                showErrorMessage(titleItem, R.string.price_list_edit_duration_cannot_be_empty);
                return;
            }

            // An empty count becomes 0, which the list rows show as blank.
            if (count.length() == 0) {
                count = "0";
            }

            int durationInt;
            try {
                durationInt = Integer.parseInt(duration);
            } catch (NumberFormatException e) {
                showErrorMessage(titleItem, R.string.price_list_edit_duration_is_not_a_number);
                return;
            }

            int countInt;
            try {
                countInt = Integer.parseInt(count);
            } catch (NumberFormatException e) {
                showErrorMessage(titleItem, R.string.price_list_edit_count_is_not_a_number);
                return;
            }

            // With no stored item, as in add mode, -1 is used as the parent ID.
            long parentId = this.editPriceListItem != null ? this.editPriceListItem.getID() : -1L;

            PriceListItem priceListItem = new PriceListItem(itemName, durationInt, countInt, parentId);

            // The child is added only to the adapter's list. It reaches the database when OK saves
            // the parent.
            itemsTableRecyclerViewAdapter.addItem(priceListItem);
            dlg.dismiss();
            hideKeyboard(itemNameEditText);
        });

        Button buttonCancel = dlg.findViewById(R.id.dialogButtonCancel);
        buttonCancel.setOnClickListener(view -> {
            dlg.dismiss();
            hideKeyboard(itemNameEditText);
        });

        dlg.show();
        showKeyboard(itemNameEditText);
    }

    public void onItemRemoveClick(View v) {
        // Guards against an empty list; removeSelected also checks the selected position.
        if (itemsTableRecyclerViewAdapter.getItemCount() == 0) {
            Log.w(TAG, "No Items in the List");
            return;
        }

        itemsTableRecyclerViewAdapter.removeSelected();
        // Swapping in the same adapter with removal set to true makes the list rebuild all its row
        // views.
        itemsTableRecyclerView.swapAdapter(itemsTableRecyclerViewAdapter, true);
    }


    //    ------===< ItemsTableRecyclerViewAdapter >===------
    private class ItemsTableRecyclerViewAdapter extends NataRecyclerViewAdapter<DataObjectHolder> {
        private List<PriceListItem> itemsList;

        ItemsTableRecyclerViewAdapter(Context context, List<PriceListItem> itemsList) {
            super(context);
            this.itemsList = itemsList;
        }

        @Override
        public DataObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_price_list_add_dialog_item_list_item, parent, false);

            return new DataObjectHolder(view);
        }

        @Override
        public void onBindViewHolder(DataObjectHolder holder, int position) {
            super.onBindViewHolder(holder, position);

            // A null entry is logged and skipped, so the row keeps whatever text it showed before.
            PriceListItem priceListItem = itemsList.get(position);
            if (priceListItem == null) {
                Log.w(TAG, "Treatment at " + position + " is NULL");
                return;
            }

            String itemName = priceListItem.getItemName();
            // For example, a duration of 30 is shown as "30" followed by the localised minutes
            // word.
            String duration = priceListItem.getDuration() + " " + minutes;
            int count = priceListItem.getNumberOfTreatments();
            // A count of 0 is shown as an empty cell.
            String countStr = count == 0 ? "" : String.valueOf(count);

            holder.itemTextView.setText(itemName);
            holder.durationTextView.setText(duration);
            holder.countTextView.setText(countStr);
        }

        @Override
        public int getItemCount() {
            return itemsList.size();
        }

        void addItem(PriceListItem priceListItem) {
            itemsList.add(priceListItem);
            // The whole list is rebound after every addition.
            notifyDataSetChanged();
        }

        void removeSelected() {
            int selectedPos = getSelectedPosition();
            // For example, with 3 items and position 1 selected, the second item is removed and
            // the selection cleared. A position of -1 (nothing selected) or 3 leaves the list
            // unchanged.
            if ((itemsList.size() > selectedPos) && (selectedPos > -1)) {
                itemsList.remove(selectedPos);
                setUnselected();
                notifyDataSetChanged();
            }
        }

        /**
         * Returns the same list the adapter displays, so onOKClick stores exactly what the rows
         * show.
         */
        List<PriceListItem> getItemsList() {
            return itemsList;
        }
    }

    //    ------===< DataObjectHolder >===------
    private static class DataObjectHolder extends RecyclerView.ViewHolder {
        /**
         * Row views are looked up once when the holder is created, and onBindViewHolder fills
         * them.
         */
        TextView itemTextView;
        TextView durationTextView;
        TextView countTextView;

        DataObjectHolder(View itemView) {
            super(itemView);
            itemTextView = itemView.findViewById(R.id.tvTreatment);
            durationTextView = itemView.findViewById(R.id.tvDuration);
            countTextView = itemView.findViewById(R.id.tvCount);
        }
    }
}

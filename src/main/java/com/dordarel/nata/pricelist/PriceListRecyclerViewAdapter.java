/*
 * Feeds a RecyclerView with price list rows loaded from NataDB and sorted by full name. Two lists
 * are kept: the original, and a filtered copy that is what the view actually shows, rebuilt by
 * filter and by each data change. Every data change clears the selection and notifies the view. A
 * group row that has children hosts a nested adapter which binds those children and mirrors the
 * outer selection onto them. One static context-menu listener, replaced each time an adapter is
 * constructed, is attached to the views of every holder and titles the menu with the text stored
 * in the tapped view's tag.
 */
package com.dordarel.nata.pricelist;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.common.collect.Lists;
import com.dordarel.nata.R;
import com.dordarel.nata.common.NataGeneralParams;
import com.dordarel.nata.common.NataRecyclerView;
import com.dordarel.nata.common.NataRecyclerViewAdapter;
import com.dordarel.nata.db.NataDB;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Recycler's Adapter for Price List Recycler View.
 */
public class PriceListRecyclerViewAdapter extends NataRecyclerViewAdapter<PriceListRecyclerViewAdapter.DataObjectHolder> {
    /**
     * Static, so this TAG is also used by the static holder classes.
     */
    private static String TAG = "PriceListRVAdapter";
    /**
     * Static and shared by all holders. Each new adapter overwrites it, capturing that adapter's
     * context and hideEditMenuItem.
     */
    private static View.OnCreateContextMenuListener onCreateContextMenuListener;
    private NataDB nataDB;
    /**
     * Full sorted list; the source for every rebuild of the filtered list.
     */
    private List<PriceListItem> originalPriceListArrayList;
    /**
     * Rows actually shown. Positions, selection and getItemCount all refer to this list.
     */
    private List<PriceListItem> filteredPriceListArrayList;
    /**
     * Localized word appended to durations, for example "45 " + minutes.
     */
    private String minutes;
    /**
     * Last search text, kept so bound rows highlight matches through setColoredText.
     */
    private String filterString;

    /**
     * Read when the menu is created, so a change takes effect on the next long press.
     */
    private boolean hideEditMenuItem = false;

    /**
     * Delegates with a null database, so refreshData yields empty lists. The lists are then
     * rebuilt empty again, the selection is cleared, and the view is notified a second time.
     */
    public PriceListRecyclerViewAdapter(Context context) {
        this(context, null);
        originalPriceListArrayList = Lists.newArrayList();
        filteredPriceListArrayList = new ArrayList<>(originalPriceListArrayList);
        setUnselected();
        notifyDataSetChanged();

    }

    /**
     * Assigns nataDB before refreshData, because getPriceListItems falls back to an empty list
     * when it is null.
     */
    PriceListRecyclerViewAdapter(Context context, NataDB nataDB) {
        super(context);

        this.nataDB = nataDB;
        this.filterString = "";
        minutes = context.getString(R.string.calendar_minutes);

        onCreateContextMenuListener = (menu, v, menuInfo) -> {
            // The menu is built only when the adapter's context is an Activity; otherwise no items
            // are added.
            if (!(context instanceof Activity)) return;
            Activity activity = (Activity) context;
            MenuInflater inflater  = activity.getMenuInflater();
            inflater.inflate(R.menu.popup_menu_price_list_long_press, menu);
            // The tag is the text set during binding (the item name, or the header name for child
            // rows), so every bound view must carry a non-null tag.
            menu.setHeaderTitle(v.getTag().toString());
            if (hideEditMenuItem) {
                MenuItem menuItem = menu.findItem(R.id.menu_edit);
                if (menuItem != null) menuItem.setVisible(false);
            }
        };
        refreshData();
    }

    /**
     * Reloads from the database and resets the shown rows to the full list.
     */
    void refreshData() {
        originalPriceListArrayList = getPriceListItems();
        filteredPriceListArrayList = new ArrayList<>(originalPriceListArrayList);
        setUnselected();
        notifyDataSetChanged();
    }

    /**
     * Appends at the end without re-sorting, and resets the shown rows to the full list, dropping
     * any active filter result.
     */
    public void addPriceListItem(final PriceListItem priceListItem) {
        originalPriceListArrayList.add(priceListItem);
        filteredPriceListArrayList = new ArrayList<>(originalPriceListArrayList);
        setUnselected();
        notifyDataSetChanged();
    }

    /**
     * Works on the filtered position, then removes the same object from the original list; a
     * negative position (no selection) does nothing. Only the adapter's lists change here, not the
     * database.
     */
    public void deleteSelected() {
        int selectedItemPosition = getSelectedPosition();
        if (selectedItemPosition >= 0) {
            PriceListItem pli = filteredPriceListArrayList.remove(selectedItemPosition);
            // List.remove(Object) relies on equals. A miss only logs a warning and leaves the
            // original list unchanged.
            if (! originalPriceListArrayList.remove(pli)) {
                Log.w(TAG, pli.getItemName() + " NOT Deleted from originalPriceListArrayList.");
            }
            setUnselected();
            notifyDataSetChanged();
        }

    }

    private List<PriceListItem> getPriceListItems() {
        if (nataDB == null) return Lists.newArrayList();

        List<PriceListItem> priceListItems = nataDB.priceListGetAllItems();
        // Sorts by compareTo, so each child sorts directly after its group header.
        Collections.sort(priceListItems);

        return priceListItems;
    }

    @Override
    public DataObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_price_list_item, parent, false);

        return new DataObjectHolder(context, view);
    }

    /**
     * Groups show no duration text. Groups with children show a nested list, and singles and
     * children show "duration minutes".
     */
    @Override
    public void onBindViewHolder(DataObjectHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        PriceListItem pli = filteredPriceListArrayList.get(position);
        String itemText = pli.getItemName();
        String priceText = pli.getPriceFormattedString(holder.currencySign);
        int duration = pli.getDuration();
        String durationText = "";
        boolean includeInHairColor = pli.isIncludeInHairColor();
        String contextMenuText = itemText;

        // Holders are recycled, so the nested list is hidden first; otherwise a row reused after a
        // group would still show that group's children.
        holder.childrenRecyclerView.setVisibility(View.GONE);
        if (pli.isGroup()) {

            if (pli.getChildrenList().size() > 0) {
                // Group Header.
                PriceListChildrenRecyclerViewAdapter priceListChildrenRecyclerViewAdapter =
                        new PriceListChildrenRecyclerViewAdapter(context, pli, this,
                                position, contextMenuText);
                holder.childrenRecyclerView.setAdapter(priceListChildrenRecyclerViewAdapter);
                holder.childrenRecyclerView.setVisibility(View.VISIBLE);
            }

        } else {
            // Child or single.
            durationText = duration + " " + minutes;
        }

        setColoredText(holder.itemTextView, itemText, filterString);
        setColoredText(holder.priceTextView, priceText, filterString);
        setColoredText(holder.durationTextView, durationText, filterString);

        holder.includeInHairColorCheckBox.setChecked(includeInHairColor);

        // All four views get the same tag so a long press on any of them gives the same menu
        // title.
        holder.itemTextView.setTag(contextMenuText);
        holder.priceTextView.setTag(contextMenuText);
        holder.durationTextView.setTag(contextMenuText);
        holder.includeInHairColorCheckBox.setTag(contextMenuText);
        Log.i(TAG, "onBindViewHolder: " + itemText + " " + priceText + " " + durationText +
                " " + includeInHairColor);

    }

    @Override
    public int getItemCount() {
        return filteredPriceListArrayList.size();
    }

    PriceListItem getPriceListItem(int position) {
        // Returns null rather than throwing for positions outside the shown list.
        if (position < 0 || position >= filteredPriceListArrayList.size()) return null;
        return filteredPriceListArrayList.get(position);
    }

    /**
     * This is filtering for search. Search string is matched against item names, prices and durations.
     * This is full REBUILD of filteredPriceListArrayList.
     * @param filterString New filter string (entered by user).
     */
    void filter(final String filterString) {
        this.filterString = filterString;
        // Clears only the filtered copy; the original list is a separate object and stays intact.
        filteredPriceListArrayList.clear();
        if (filterString.isEmpty()) {
            filteredPriceListArrayList.addAll(originalPriceListArrayList);
        } else {
            // Only the item name is lowercased; the price and duration strings are compared as
            // they are. For example, "30" matches a 30 or 130 minute item, or a price whose text
            // contains "30".
            String matcherLowerCase = filterString.toLowerCase();
            for (PriceListItem personData : originalPriceListArrayList) {
                // Check name, price and duration.
                String itemName = personData.getItemName().toLowerCase();
                // Price text without a currency sign, from the item's own formatter.
                String itemPrice = String.valueOf(personData.getPriceFormattedString());
                String itemDuration = String.valueOf(personData.getDuration());

                if (itemName.contains(matcherLowerCase) || itemPrice.contains(matcherLowerCase) ||
                        itemDuration.contains(matcherLowerCase)) {
                    filteredPriceListArrayList.add(personData);
                } else {
                    // Also search inside children adding Group when match found.
                    if (personData.isGroup()) {
                        List<PriceListItem> children = personData.getChildrenList();
                        for (PriceListItem child : children) {
                            itemName = child.getItemName().toLowerCase();
                            itemDuration = String.valueOf(child.getDuration());

                            if (itemName.contains(matcherLowerCase) || itemDuration.contains(matcherLowerCase)) {
                                filteredPriceListArrayList.add(personData);
                                // Stops at the first matching child so the group is added only
                                // once.
                                break;
                            }
                        }
                    }
                }

            }
        }
        // The selection is cleared because positions in the rebuilt list no longer match the old
        // ones.
        setUnselected();
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, so callers see later rebuilds and any changes they make affect what
     * is shown.
     */
    public List<PriceListItem> getFilteredPriceListArrayList() {
        return filteredPriceListArrayList;
    }

    public void setHideEditMenuItem(boolean hideEditMenuItem) {
        this.hideEditMenuItem = hideEditMenuItem;
    }


    /**
     * Caches the row's views and attaches the shared context-menu listener once, at creation.
     */
    static class DataObjectHolder extends RecyclerView.ViewHolder {
        LinearLayout priceListItemLinearLayout;
        TextView itemTextView;
        TextView priceTextView;
        TextView durationTextView;
        CheckBox includeInHairColorCheckBox;
        NataRecyclerView childrenRecyclerView;
        private String currencySign;

        DataObjectHolder(Context context, View itemView) {
            super(itemView);

            // The currency sign is looked up once per holder and reused for every row bound to it.
            currencySign = NataGeneralParams.getCurrencySign(context, context.getResources());

            priceListItemLinearLayout = itemView.findViewById(R.id.priceListItemLinearLayout);
            itemTextView = itemView.findViewById(R.id.itemTextView);
            priceTextView = itemView.findViewById(R.id.priceTextView);
            durationTextView = itemView.findViewById(R.id.durationTextView);
            includeInHairColorCheckBox = itemView.findViewById(R.id.includeInHairColorCheckBox);
            childrenRecyclerView = itemView.findViewById(R.id.priceListChildrenRecyclerView);

            // Captures whichever listener is current when the holder is created; later adapters
            // replacing the static field do not affect existing holders.
            itemTextView.setOnCreateContextMenuListener(onCreateContextMenuListener);
            priceTextView.setOnCreateContextMenuListener(onCreateContextMenuListener);
            durationTextView.setOnCreateContextMenuListener(onCreateContextMenuListener);
            includeInHairColorCheckBox.setOnCreateContextMenuListener(onCreateContextMenuListener);

            // The checkbox is hidden for every row when hair-color support is off.
            if (!NataGeneralParams.getInstance(context).isHairColorSupport()) {
                includeInHairColorCheckBox.setVisibility(View.GONE);
            }

            Log.i(TAG, "Adding Listener: Height " + durationTextView.getHeight());

        }

    }

    /**
     * This is inner class providing adapter to recycler views representing rows with
     * treatment group child's items.
     */
    class PriceListChildrenRecyclerViewAdapter extends NataRecyclerViewAdapter<ChildrenDataObjectHolder> {
        /**
         * Position of the group header row in the outer filtered list, compared against the outer
         * selection.
         */
        private int groupPosition;
        private String contextMenuTitle;
        private PriceListRecyclerViewAdapter groupAdapter;
        /**
         * Shared reference to the group item's own children list, not a copy.
         */
        private List<PriceListItem> childrenList;

        /**
         * contextMenuTitle is the group's name, so long-pressing a child titles the menu with its
         * group.
         */
        PriceListChildrenRecyclerViewAdapter(Context context, PriceListItem pli,
                                             PriceListRecyclerViewAdapter adapter,
                                             int position, String contextMenuTitle) {
            super(context);
            this.groupAdapter = adapter;
            this.groupPosition = position;
            this.contextMenuTitle = contextMenuTitle;

            this.childrenList = pli.getChildrenList();
            notifyDataSetChanged();
        }

        @Override
        public ChildrenDataObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_price_list_child_item, parent, false);
            return new ChildrenDataObjectHolder(view);
        }

        @Override
        public int getItemCount() {
            return childrenList.size();
        }

        @Override
        public void onBindViewHolder(ChildrenDataObjectHolder holder, int position) {
            // Runs before the base bind so every child row shows as selected exactly when its
            // group row is the outer selection.
            setAllSelected(groupAdapter.getSelectedPosition() == this.groupPosition);
            super.onBindViewHolder(holder, position);
            PriceListItem pli = childrenList.get(position);
            int numberOfTreatments = pli.getNumberOfTreatments();
            // Adds the count when it is positive, so "Roots" with 2 gives "Roots (2)" and with 0
            // gives "Roots".
            String itemText = pli.getItemName() + (numberOfTreatments > 0 ? " (" + numberOfTreatments + ")" : "");
            String durationText = pli.getDuration() + " " + minutes;

            setColoredText(holder.itemTextView, itemText, filterString);
            setColoredText(holder.durationTextView, durationText, filterString);

            // Child views carry the group's title as tag, so the shared listener heads the menu
            // with the group name.
            holder.itemTextView.setTag(contextMenuTitle);
            holder.durationTextView.setTag(contextMenuTitle);
        }
    }

    /**
     * Each row of the list of price treatment items, shown as children, is UI representation
     * of actual <code>PriceListItem</code> object.
     */
    static class ChildrenDataObjectHolder extends RecyclerView.ViewHolder {
        TextView itemTextView;
        TextView durationTextView;

        /**
         * Child rows get the same static listener as the outer rows.
         */
        ChildrenDataObjectHolder(View itemView) {
            super(itemView);

            itemTextView = itemView.findViewById(R.id.itemTextView);
            durationTextView = itemView.findViewById(R.id.durationTextView);

            // Show Popup Menu on LongPress
            itemTextView.setOnCreateContextMenuListener(onCreateContextMenuListener);
            durationTextView.setOnCreateContextMenuListener(onCreateContextMenuListener);
        }

    }

}

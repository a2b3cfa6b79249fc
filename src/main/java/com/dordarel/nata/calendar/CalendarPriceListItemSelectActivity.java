/*
 * Shows a searchable list of price list items and returns the chosen item's ID to the caller.
 * onCreate flattens group items into their children, sorts them and gives them to an adapter whose
 * getCount and getItem read a separate filtered list. Each change to the search text re-runs the
 * filter, and every row highlights the first match of the query in its name, duration and price
 * texts. A tap puts the item ID in the result intent under SelectPriceListItem with RESULT_OK and
 * finishes; the close handler finishes without setting a result.
 */
package com.dordarel.nata.calendar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.common.collect.Lists;
import com.dordarel.nata.R;
import com.dordarel.nata.common.NataFragmentActivity;
import com.dordarel.nata.common.NataGeneralParams;
import com.dordarel.nata.pricelist.PriceListItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CalendarPriceListItemSelectActivity extends NataFragmentActivity {

    private static String TAG = "ItemSelectActivity";

    private ListView priceListItemListView;
    private PriceListItemsListAdapter priceListItemsListAdapter;
    private SearchView searchView;
    private String currencySign;
    private String minutes;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_calendar_select_item);

        // Touching outside the window does not close the activity.
        setFinishOnTouchOutside(false);

        removeBackgroundDrawable();

        Resources res = getResources();
        currencySign = NataGeneralParams.getCurrencySign(this, res);
        minutes = res.getString(R.string.calendar_minutes);

        priceListItemListView = findViewById(R.id.select_item_list_view);
        searchView = findViewById(R.id.select_item_clear_search_view);
        searchView.setQueryHint(getResources().getString(R.string.calendar_select_hint_search_price_list_item));
        searchView.setFocusable(true);
        // The search view is expanded and focused at once, so typing starts filtering right away.
        searchView.setIconified(false);
        searchView.requestFocusFromTouch();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Log.i(TAG, "onQueryTextSubmit: " + query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                Log.i(TAG, "onQueryTextChange: " + newText);
                priceListItemsListAdapter.filter(newText);
                return false;
            }
        });

        TextView calendarSelectPriceListItemTitle = findViewById(R.id.select_item_title_text_view);
        calendarSelectPriceListItemTitle.setText(R.string.calendar_select_price_list_item_title);

        List<PriceListItem> priceListItems = Lists.newArrayList();

        // Add flat list of price list items
        for (PriceListItem priceListItem : nataDB.priceListGetAllItems()) {
            if (priceListItem.isGroup()) {
                priceListItems.addAll(priceListItem.getChildrenList());
            } else {
                priceListItems.add(priceListItem);
            }
        }

        // Sorting uses PriceListItem's natural ordering.
        Collections.sort(priceListItems);

        priceListItemsListAdapter = new PriceListItemsListAdapter(this, priceListItems);

        priceListItemListView.setAdapter(priceListItemsListAdapter);
        priceListItemListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        priceListItemListView.setOnItemClickListener((parent, view, position, id) -> {
            // The adapter's getItem indexes the filtered list, so the clicked position maps to the
            // row actually shown.
            PriceListItem sel = ((CalendarPriceListItemSelectActivity.PriceListItemsListAdapter) priceListItemListView.getAdapter()).getItem(position);
            if (sel == null) {
                return;
            }

            Intent returnIntent = new Intent();
            returnIntent.putExtra("SelectPriceListItem", sel.getID());
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        });
    }

    public void onCloseClick(View view) {
        // No setResult happens on this path, so the caller gets the activity's default
        // RESULT_CANCELED.
        finish();
    }

    @Override
    public void finish() {
        searchView.clearFocus();
        super.finish();
    }

    /**
     * The ArrayAdapter base holds the full sorted list, but getCount and getItem are overridden to
     * read filteredPriceListItemList. That list starts as a copy of all items and the filter
     * refills it.
     */
    private class PriceListItemsListAdapter extends ArrayAdapter<PriceListItem> {

        private List<PriceListItem> filteredPriceListItemList;
        private PriceListItemsListAdapterFilter filter;

        PriceListItemsListAdapter(@NonNull Context context, List<PriceListItem> priceListItems) {
            super(context, 0, priceListItems);

            // The filter receives this same list object, so refilling it in publishResults changes
            // what the adapter shows.
            this.filteredPriceListItemList = new ArrayList<>(priceListItems);
            this.filter = new PriceListItemsListAdapterFilter(priceListItems, filteredPriceListItemList);
        }

        @Override
        public int getCount() {
            return filteredPriceListItemList.size();
        }

        @Override
        public PriceListItem getItem(int position) {
            return filteredPriceListItemList.get(position);
        }

        void filter(CharSequence constraint) {
            getFilter().filter(constraint);
        }

        @NonNull
        @Override
        public View getView(final int position, View convertView, @NonNull ViewGroup parent) {

            View view;
            if (convertView == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.layout_calendar_select_price_list_item, parent, false);
            } else {
                view = convertView;
            }

            TextView itemName = view.findViewById(R.id.tvTreatment);
            TextView itemDuration = view.findViewById(R.id.tvDuration);
            TextView itemPrice = view.findViewById(R.id.tvPrice);

            PriceListItem priceListItem = getItem(position);
            if (priceListItem != null) {
                String strFullItemName = priceListItem.getFullItemName();
                String strItemDuration = priceListItem.getDuration() + " " + minutes;
                // A price of zero is shown as empty text.
                String strItemPrice = priceListItem.getPrice() == 0 ? "" : priceListItem.getPriceFormattedString(currencySign);

                // strFilter is null until the first filtering run, and in that case rows show
                // plain text.
                String strFilter = filter.getFilterString();

                setColoredText(itemName, strFullItemName, strFilter);
                setColoredText(itemDuration, strItemDuration, strFilter);
                setColoredText(itemPrice, strItemPrice, strFilter);
            }
            return view;
        }

        /**
         * Highlights the first case-insensitive occurrence of the query in bold blue. For example,
         * the text Haircut with the query cut gives start 4 and end 7, so characters 4 to 6 are
         * styled. An empty query matches at index 0 and gives a zero-length span.
         */
        private void setColoredText(TextView textView, String strText, String mHighlightText) {
            if ((mHighlightText == null) || strText == null) {
                textView.setText(strText);
                return;
            }
            int ofe = strText.toLowerCase().indexOf(mHighlightText.toLowerCase());
            if (ofe == -1) {
                textView.setText(strText);
                return;
            }

            int ofs = ofe + mHighlightText.length();

            Spannable spn = new SpannableString(strText);
            ColorStateList fcsl = new ColorStateList(new int[][]{new int[]{}}, new int[]{Color.BLUE});
            TextAppearanceSpan highlightSpan = new TextAppearanceSpan(null, Typeface.BOLD, -1, fcsl, null);
            spn.setSpan(highlightSpan, ofe, ofs, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(spn);
        }

        @NonNull
        @Override
        public Filter getFilter() {
            return filter;
        }

        private class PriceListItemsListAdapterFilter extends Filter {

            private List<PriceListItem> originalPriceListItemList;
            private List<PriceListItem> filteredPriceListItemList;
            private String strFilter;

            PriceListItemsListAdapterFilter(List<PriceListItem> originalPriceListItemList, List<PriceListItem> filteredPriceListItemList) {
                this.originalPriceListItemList = originalPriceListItemList;
                this.filteredPriceListItemList = filteredPriceListItemList;
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Filter runs this off the UI thread, and getView later reads strFilter for
                // highlighting. Each run starts from the full original list, so the results can
                // both narrow and widen. Only the name is lowercased before matching. An empty
                // query is contained in every string, so it keeps all items.
                strFilter = constraint.toString().toLowerCase();
                List<PriceListItem> newFilteredList = new ArrayList<>();
                for (PriceListItem priceListItem : originalPriceListItemList) {
                    String strItemName = priceListItem.getItemName();
                    String strItemDuration = priceListItem.getDuration() + " " + minutes;
                    String strItemPrice = priceListItem.getPriceFormattedString(currencySign);

                    // The filter string is lower case, so compare the name case-insensitively
                    if (strItemName.toLowerCase().contains(strFilter) || strItemDuration.contains(strFilter) || strItemPrice.contains(strFilter)) {
                        newFilteredList.add(priceListItem);
                    }
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = newFilteredList;
                filterResults.count = newFilteredList.size();
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The shared list read by getCount and getItem is refilled here on the UI thread,
                // then the redraw is triggered.
                filteredPriceListItemList.clear();
                filteredPriceListItemList.addAll((List<PriceListItem>) results.values);
                notifyDataSetChanged();
            }

            /**
             * Returns the latest lowercased query, or null before any filtering has run.
             */
            String getFilterString() {
                return strFilter;
            }
        }
    }
}

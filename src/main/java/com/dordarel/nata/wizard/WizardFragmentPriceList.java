/*
 * Collects price list items during the wizard and passes them to the database only when save is
 * called. Items are kept in a PriceListRecyclerViewAdapter, which is the only store on this page;
 * new items come from the add-edit activity in a mode that does not write them, and arrive through
 * priceListItemAdded. The adapter's filtered list is what the saved state, the summary and save
 * read. A long press offers delete, handled in onContextItemSelected, and the items survive
 * configuration changes through the saved state.
 */
package com.dordarel.nata.wizard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.common.collect.Lists;
import com.dordarel.nata.R;
import com.dordarel.nata.common.NataRecyclerView;
import com.dordarel.nata.db.NataDB;
import com.dordarel.nata.pricelist.PriceListAddEditItem;
import com.dordarel.nata.pricelist.PriceListItem;
import com.dordarel.nata.pricelist.PriceListRecyclerViewAdapter;

import java.util.List;

//
// Wizard pages
//////////////////////////////
public class WizardFragmentPriceList extends WizardFragmentBase {
    private final String TAG = "WizardFragmentPriceList";
    private NataRecyclerView priceListRecyclerView;
    /**
     * Holds the page's items, so nothing is lost when the RecyclerView is rebound.
     */
    private PriceListRecyclerViewAdapter recyclerViewAdapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "In onCreateView");

        View view = inflater.inflate(R.layout.layout_wizard_fragment_price_list, container, false);

        Context context = view.getContext();

        recyclerViewAdapter = new PriceListRecyclerViewAdapter(context);
        // Only add and delete are offered here, so the edit item is hidden from the row menu.
        recyclerViewAdapter.setHideEditMenuItem(true);  // Hide the "Edit" context menu item

        priceListRecyclerView = view.findViewById(R.id.priceListRecyclerView);
        priceListRecyclerView.setAdapter(recyclerViewAdapter);
        priceListRecyclerView.setLayoutManager(new LinearLayoutManager(context));

        // Items added before a configuration change come back from the saved state.
        if (savedInstanceState != null) {
            // Restored items go back through addPriceListItem one at a time, the same path as
            // newly added items.
            for (PriceListItem item : (List<PriceListItem>) savedInstanceState.getSerializable("priceList"))
                recyclerViewAdapter.addPriceListItem(item);
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Keep the items not yet saved on orientation change
        savedInstanceState.putSerializable("priceList", Lists.newArrayList(recyclerViewAdapter.getFilteredPriceListArrayList()));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only delete is handled; other items return false for other handlers.
        switch (item.getItemId()) {
            case R.id.menu_delete:
                recyclerViewAdapter.deleteSelected();
                return true;

            default:
                return false;
        }
    }

    @Override
    public CharSequence getSummaryText(Context context) {
        // The filtered list is read, matching what save writes and what the saved state keeps.
        List<PriceListItem> priceListArrayList = recyclerViewAdapter.getFilteredPriceListArrayList();
        // An empty list returns "" so the summary page skips this page.
        if (priceListArrayList.size() == 0)
            return "";

        StringBuilder sb = new StringBuilder("<br/>" + getString(R.string.wizard_price_list_items) + "<br/>");
        for (PriceListItem item : priceListArrayList) {
            sb.append("<b>");
            // Names are HTML-escaped before being placed in the markup, so a name like "A&B"
            // becomes "A&amp;B".
            sb.append(TextUtils.htmlEncode(item.getItemName()));
            sb.append("</b><br/>");
        }

        return sb.toString();
    }

    @Override
    public void save(@NonNull Context context) {
        // One database helper serves all items, which are written in list order.
        NataDB nataDB = new NataDB(context);
        List<PriceListItem> priceListArrayList = recyclerViewAdapter.getFilteredPriceListArrayList();
        for (PriceListItem item : priceListArrayList) {
            nataDB.priceListSaveItem(context, item);
        }
    }

    //////////////////////////////////////

    void onNewPriceListItemClick(@NonNull Context context) {
        Intent intent = new Intent(context, PriceListAddEditItem.class);
        // "AddNotSave" with the matching request code asks the activity to return the item instead
        // of writing it.
        intent.putExtra("Type", "AddNotSave");

        Activity activity = this.getActivity();
        // Started from the host activity, so the result reaches the activity's onActivityResult;
        // if the fragment is detached nothing starts.
        if (activity != null)
            activity.startActivityForResult(intent, PriceListAddEditItem.INTENT_REQUEST_ADD_NOT_SAVE);
    }

    void priceListItemAdded(PriceListItem item) {
        // Setting the adapter again after notifyDataSetChanged rebinds the rows from the updated
        // items.
        recyclerViewAdapter.addPriceListItem(item);

        recyclerViewAdapter.notifyDataSetChanged();
        priceListRecyclerView.setAdapter(recyclerViewAdapter);
    }
}

/*
 * Shows the price list in a searchable list, remembers the item the user last tapped, and lets the
 * user add, edit or delete items. Typing in the search box filters the adapter on every change.
 * Each click handler stores the tapped item's ID in selectedItemID, and the edit and delete menu
 * actions read it from there. Add and edit open PriceListAddEditItem; when it returns with
 * INTENT_REQUEST_UPDATE, the search is cleared and the adapter reloads. Delete asks for
 * confirmation and removes the item through nataDB. The ad banner stays hidden unless the license
 * check reports no subscription.
 */
package com.dordarel.nata.pricelist;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dordarel.nata.R;
import com.dordarel.nata.common.INataClickListener;
import com.dordarel.nata.common.NataActivity;
import com.dordarel.nata.common.NataGeneralParams;
import com.dordarel.nata.common.NataRecyclerView;
import com.dordarel.nata.common.NataShowcaseTip;

/**
 * This class is the Price List - Edit Activity
 */
public class PriceListActivity extends NataActivity {

    private static final String TAG = "PriceListActivity";

    private PriceListRecyclerViewAdapter priceListAdapter;
    private SearchView searchView;
    /**
     * ID of the item last clicked, long-clicked or double-clicked. 0 means none has been chosen,
     * and in that case edit and delete return without doing anything.
     */
    private long selectedItemID = 0;
    /**
     * Kept so that onLicenseNotSubscribed can set up the banner later. It is null if the layout
     * has no adView.
     */
    private AdView adView = null;

    public void onBackClick(View v) {
        getOnBackPressedDispatcher().onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_price_list);
        NataGeneralParams gp = NataGeneralParams.getInstance(this);

        searchView = findViewById(R.id.select_item_clear_search_view);
        searchView.setQueryHint(getResources().getString(R.string.calendar_select_hint_search_price_list_item));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                Log.i(TAG, "onQueryTextSubmit: " + s);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                Log.i(TAG, "onQueryTextChange: " + s);
                // Every keystroke re-filters the adapter. Returning false leaves the SearchView to
                // do its default handling.
                priceListAdapter.filter(s);
                return false;
            }
        });

        // Without hair colour support, the hair colour column header is removed from the table
        // title.
        if (!gp.isHairColorSupport()) {
            TextView tvHair = findViewById(R.id.table_title_hair);
            tvHair.setVisibility(View.GONE);
        }

        priceListAdapter = new PriceListRecyclerViewAdapter(this, nataDB);
        NataRecyclerView priceListRecyclerView = findViewById(R.id.price_list_recycler_view);
        INataClickListener nataClickListener = new INataClickListener() {
            @Override
            public boolean onItemClick(int position, View v) {
                // getPriceListItem can return null for a position, and then the earlier selection
                // stays in place.
                PriceListItem priceListItem = priceListAdapter.getPriceListItem(position);
                if (priceListItem != null) {
                    selectedItemID = priceListItem.getID();
                    Log.i(TAG, "Clicked on Item ID " + selectedItemID);
                }
                return false;
            }

            @Override
            public boolean onItemLongClick(int position, View v) {
                PriceListItem priceListItem = priceListAdapter.getPriceListItem(position);
                if (priceListItem != null) {
                    selectedItemID = priceListItem.getID();
                    Log.i(TAG, "Long Clicked on Item ID " + selectedItemID);
                }
                return false;
            }

            @Override
            public boolean onItemDoubleClick(int position, View v) {
                PriceListItem priceListItem = priceListAdapter.getPriceListItem(position);
                if (priceListItem != null) {
                    selectedItemID = priceListItem.getID();
                    Log.i(TAG, "Double Clicked on Item ID " + selectedItemID);
                    // Simulate Click on "Edit" menu item
                    showAddEditDialog(false);
                }
                return false;
            }

            @Override
            public void onUnSelect() {
            }
        };

        priceListRecyclerView.setAdapter(priceListAdapter);
        priceListRecyclerView.setNataClickListener(nataClickListener);

        // Keep the virtual keyboard hidden on start
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // The banner starts hidden; only onLicenseNotSubscribed initialises it.
        adView = findViewById(R.id.adView);
        if (adView != null) {
            adView.setVisibility(View.GONE);
        }

        FloatingActionButton fab = findViewById(R.id.price_list_floating_action_button);
        fab.setSize(FloatingActionButton.SIZE_NORMAL);

        handleShowTips();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handle context menu
        switch (item.getItemId()) {
            // Both actions work on selectedItemID, which the click handlers above set.
            case R.id.menu_edit:
                showAddEditDialog(false);
                return true;
            case R.id.menu_delete:
                handleDelete();
                return true;
        }
        // Unhandled menu items return false so that other handlers can process them.
        return false;
    }

    private void handleShowTips() {
        addTip(new NataShowcaseTip(this, "PriceListTipLongPress", R.string.showcase_tip_long_press_context_menu));
    }

    @Override
    public void onLicenseSubscribed() {
        Log.i(TAG, "Subscription Active - OK");
    }

    @Override
    public void onLicenseNotSubscribed() {
        initMobileAdBanner(adView);
    }

    private void showAddEditDialog(boolean addItem) {
        Intent intent = new Intent(this, PriceListAddEditItem.class);
        if (addItem) {
            intent.putExtra(PriceListAddEditItem.INTENT_TYPE, PriceListAddEditItem.INTENT_TYPE_ADD);
        } else {
            // In edit mode with no selected item, nothing is launched.
            if (selectedItemID == 0)
                return;

            intent.putExtra(PriceListAddEditItem.INTENT_TYPE, PriceListAddEditItem.INTENT_TYPE_EDIT);
            intent.putExtra(PriceListAddEditItem.INTENT_PRICE_LIST_ITEM_ID, selectedItemID);
        }
        // The result comes back to onActivityResult, which matches this request code.
        startActivityForResult(intent, PriceListAddEditItem.INTENT_REQUEST_UPDATE);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        Log.i(TAG, "onActivityResult resultCode NOT OK: " + resultCode + " (reqCode=" + requestCode + ")");
        // Reloads for any result code with this request, including a cancel.
        if (requestCode == PriceListAddEditItem.INTENT_REQUEST_UPDATE) {
            // An update was done
            refreshData();
        }
    }

    private void refreshData() {
        // Clearing the query with submit set to true triggers onQueryTextChange(""), so the filter
        // is reset before the adapter reloads.
        searchView.setQuery("", true);
        priceListAdapter.refreshData();
    }

    public void onNewClick(View v) {
        showAddEditDialog(true);
    }

    private void handleDelete() {
        if (selectedItemID == 0)
            return;

        // The item is read again from the database by ID. If it is not found, no dialog is shown.
        final PriceListItem priceListItem = nataDB.priceListGetItemByID(selectedItemID);
        if (priceListItem != null) {
            // One listener serves both buttons. Only the positive button deletes, and the list
            // refreshes only when priceListItemDelete reports success.
            DialogInterface.OnClickListener onClickListener = (dlgInterface, click) -> {
                if (click == DialogInterface.BUTTON_POSITIVE) {
                    if (nataDB.priceListItemDelete(priceListItem)) {
                        refreshData();
                    }
                }
            };

            new AlertDialog.Builder(this)
                    .setMessage(getResources().getString(R.string.price_list_edit_sure_delete, priceListItem.getItemName()))
                    .setPositiveButton(R.string.yes, onClickListener)
                    .setNegativeButton(R.string.no, onClickListener)
                    .show();
        }
    }
}

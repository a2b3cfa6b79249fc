/*
 * Lists tracked treatments, each pairing a client with a price list item, through
 * TreatmentsTrackingRecyclerViewAdapter. The list is narrowed live by the search box and by an
 * all-treatments or no-next-appointment choice that is kept in the activity's preferences. Tapping
 * a row only records its ID in selectedItemID. Context menu actions then take the adapter's
 * selected entry and call the client, open its next or last appointment in the calendar day view,
 * edit it, delete it, or schedule new appointments. Adding and editing open
 * TreatmentsTrackingAddActivity, and scheduling opens CalendarAppointmentAddActivity; request
 * codes 12 and 13 bring control back to onActivityResult, which clears the search and reloads the
 * adapter.
 */
package com.dordarel.nata.treatmentstracking;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.SearchView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.api.client.util.Lists;
import com.dordarel.nata.R;
import com.dordarel.nata.calendar.CalendarActivity;
import com.dordarel.nata.calendar.CalendarAppointmentAddActivity;
import com.dordarel.nata.calendar.CalendarViewType;
import com.dordarel.nata.clients.ClientsActivity;
import com.dordarel.nata.common.INataClickListener;
import com.dordarel.nata.common.NataActionCounter;
import com.dordarel.nata.common.NataActivity;
import com.dordarel.nata.common.NataRecyclerView;

import java.util.List;

public class TreatmentsTrackingActivity extends NataActivity {
    private static final String TAG = "TreatmentsTrackingActivity";
    /**
     * Preferences key for the list filter: true shows all treatments, false shows only those
     * without a next appointment.
     */
    private static final String KEY_ALL_TREATMENTS_SELECTED = "FILTER_ALL_TREATMENTS_SELECTED";

    private SearchView searchView;
    private TreatmentsTrackingRecyclerViewAdapter treatmentsTrackingAdapter;
    /**
     * ID of the last tapped row, where 0 means no selection. handleEdit, handleDelete and both
     * scheduling actions return early while it is 0, and a successful delete resets it to 0.
     */
    private long selectedItemID = 0;
    /**
     * Stays hidden from onCreate onward and is handed to initMobileAdBanner only from
     * onLicenseNotSubscribed.
     */
    private AdView adView = null; //Banner Ad

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_treatments_tracking);

        searchView = findViewById(R.id.select_item_clear_search_view);
        searchView.setQueryHint(getResources().getString(R.string.calendar_select_hint_search_price_list_item));
        // Returning false from both callbacks leaves the SearchView's own default handling in
        // place; only text changes filter the list.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Log.i(TAG, "onQueryTextSubmit: " + query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                Log.i(TAG, "onQueryTextChange: " + newText);
                // treatmentsTrackingAdapter is assigned further down in onCreate, so this callback
                // must not fire before that assignment.
                treatmentsTrackingAdapter.filter(newText);
                return false;
            }
        });

        RadioButton rbNoNextAppointment = findViewById(R.id.no_next_appointment_radio_button);
        RadioButton rbAllTreatments = findViewById(R.id.all_treatments_radio_button);
        // The radio buttons are restored from the saved filter, which defaults to all treatments
        // on first launch. The same flag is passed to the adapter below so the buttons and the
        // list agree.
        boolean isAllTreatments = isAllTreatmentsSelected();
        if (isAllTreatments) {
            rbNoNextAppointment.setChecked(false);
            rbAllTreatments.setChecked(true);
        } else {
            rbNoNextAppointment.setChecked(true);
            rbAllTreatments.setChecked(false);
        }

        treatmentsTrackingAdapter = new TreatmentsTrackingRecyclerViewAdapter(this, nataDB);
        treatmentsTrackingAdapter.setAllTreatmentsSelected(isAllTreatments);
        NataRecyclerView treatmentsTrackingRecyclerView = findViewById(R.id.treatments_tracking_recycler_view);
        // Plain, long and double taps all do the same thing: they store the row's ID for the
        // context menu actions and open nothing themselves. A position with no entry leaves the
        // previous selection unchanged.
        INataClickListener nataClickListener = new INataClickListener() {
            @Override
            public boolean onItemClick(int position, View view) {
                TreatmentsTracking treatmentsTracking = treatmentsTrackingAdapter.getTreatmentsTracking(position);
                if (null != treatmentsTracking) {
                    selectedItemID = treatmentsTracking.getID();
                    Log.i(TAG, "Clicked on Item ID " + selectedItemID);
                }
                return false;
            }

            @Override
            public boolean onItemLongClick(int position, View view) {
                TreatmentsTracking treatmentsTracking = treatmentsTrackingAdapter.getTreatmentsTracking(position);
                if (null != treatmentsTracking) {
                    selectedItemID = treatmentsTracking.getID();
                    Log.i(TAG, "Long Clicked on Item ID " + selectedItemID);
                }
                return false;
            }

            @Override
            public boolean onItemDoubleClick(int position, View view) {
                TreatmentsTracking treatmentsTracking = treatmentsTrackingAdapter.getTreatmentsTracking(position);
                if (null != treatmentsTracking) {
                    selectedItemID = treatmentsTracking.getID();
                    Log.i(TAG, "Double Clicked on Item ID " + selectedItemID);
                }
                return false;
            }

            @Override
            public void onUnSelect() {
                //Nothing to do here for now
            }
        };
        treatmentsTrackingRecyclerView.setAdapter(treatmentsTrackingAdapter);
        treatmentsTrackingRecyclerView.setNataClickListener(nataClickListener);

        //Keep the soft keyboard hidden when the screen opens
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        FloatingActionButton addFab = findViewById(R.id.add_floating_action_button);
        addFab.setSize(FloatingActionButton.SIZE_NORMAL);

        // The banner may be absent from the layout, hence the null check; it starts hidden until
        // the license result arrives.
        adView = findViewById(R.id.adView);
        if (null != adView) {
            adView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handled items return true to consume the menu event, and unknown IDs return false so
        // that other handlers can still process them.
        switch (item.getItemId()) {
            case R.id.menu_clients_call:
                handleClientCall();
                return true;

            case R.id.menu_go_to_next_appointment:
                goToNextAppointment();
                return true;

            case R.id.menu_go_to_last_appointment:
                goToLastAppointment();
                return true;

            case R.id.menu_edit:
                handleEdit();
                return true;

            case R.id.menu_delete:
                handleDelete();
                return true;

            case R.id.menu_schedule_appointment_this_treatment:
                scheduleAppointmentThisTreatment();
                return true;

            case R.id.menu_schedule_appointment_treatments:
                scheduleAppointmentSelectTreatments();
                return true;

            default:
                return false;
        }
    }

    /**
     * Reads the adapter's selected entry rather than checking selectedItemID, and does nothing
     * when no entry is selected. onActivityResult also calls it again for request code 22.
     */
    private void handleClientCall() {
        TreatmentsTracking treatmentsTracking = treatmentsTrackingAdapter.getSelectedTreatmentsTracking();
        if (null == treatmentsTracking) {
            return;
        }

        long clientID = treatmentsTracking.getClientID();
        ClientsActivity.handleCallClient(this, nataDB, clientID);
    }

    /**
     * Takes the next-appointment ID and time from the selected entry; goToAppointment decides
     * whether anything opens.
     */
    private void goToNextAppointment() {
        TreatmentsTracking treatmentsTracking = treatmentsTrackingAdapter.getSelectedTreatmentsTracking();
        if (null == treatmentsTracking) {
            return;
        }

        long appointmentID = treatmentsTracking.getNextAppointmentID();
        long dateInMilli = treatmentsTracking.getNextAppointmentTime();
        goToAppointment(appointmentID, dateInMilli);
    }

    private void goToLastAppointment() {
        TreatmentsTracking treatmentsTracking = treatmentsTrackingAdapter.getSelectedTreatmentsTracking();
        if (null == treatmentsTracking) {
            return;
        }

        long appointmentID = treatmentsTracking.getLastAppointmentID();
        long dateInMilli = treatmentsTracking.getLastAppointmentTime();
        goToAppointment(appointmentID, dateInMilli);
    }

    /**
     * An appointment ID of 0 opens nothing. Any other ID opens the calendar in day view on
     * dateInMilli, with the appointment ID passed along.
     */
    private void goToAppointment(long appointmentID, long dateInMilli) {
        if (0 == appointmentID) {
            return;
        }

        Intent intent = new Intent(getApplicationContext(), CalendarActivity.class);
        intent.putExtra("AppointmentID", appointmentID);
        intent.putExtra("Date", dateInMilli);
        intent.putExtra("ViewType", CalendarViewType.DAY);
        NataActionCounter.startActivity(this, intent);
    }

    /**
     * Opens the add screen in EDIT mode and passes only the client and price list item IDs, from
     * which the add screen finds the tracking row. Request code 13 makes onActivityResult reload
     * the list on return.
     */
    private void handleEdit() {
        Log.i(TAG, "handleEdit: selectedItemID " + selectedItemID);
        if (0 == selectedItemID) {
            return;
        }

        TreatmentsTracking treatmentsTracking = treatmentsTrackingAdapter.getSelectedTreatmentsTracking();
        if (null == treatmentsTracking) {
            return;
        }

        Intent treatmentsTrackingAddIntent = new Intent(getApplicationContext(), TreatmentsTrackingAddActivity.class);
        treatmentsTrackingAddIntent.putExtra("Type", CalendarAppointmentAddActivity.Type.EDIT.getVal());
        long clientID = treatmentsTracking.getClientID();
        treatmentsTrackingAddIntent.putExtra(TreatmentsTrackingAddActivity.INTENT_CLIENT_ID, clientID);
        long priceListItemID = treatmentsTracking.getPriceListID();
        treatmentsTrackingAddIntent.putExtra(TreatmentsTrackingAddActivity.INTENT_PRICE_LIST_ITEM_ID, priceListItemID);
        startActivityForResult(treatmentsTrackingAddIntent, 13);
    }

    /**
     * Asks for confirmation with the item and client names before deleting the row whose ID is
     * held in selectedItemID.
     */
    private void handleDelete() {
        Log.i(TAG, "handleDelete: selectedItemID " + selectedItemID);
        if (0 == selectedItemID) {
            return;
        }

        TreatmentsTracking treatmentsTracking = treatmentsTrackingAdapter.getSelectedTreatmentsTracking();
        if (null == treatmentsTracking) {
            return;
        }

        // selectedItemID is read when Yes is pressed, not when the dialog opens. Only a successful
        // delete reloads the list and clears the selection; after a failed delete the selection
        // stays as it was.
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    if (TreatmentsTracking.delete(nataDB, selectedItemID)) {
                        refreshData();
                        selectedItemID = 0;
                    }
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    //Nothing to do.
                    break;
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.treatments_tracking_sure_delete, treatmentsTracking.getItemName(), treatmentsTracking.getClientName()));
        builder.setPositiveButton(R.string.yes, dialogClickListener);
        builder.setNegativeButton(R.string.no, dialogClickListener);
        builder.show();
    }

    /**
     * Schedules a new appointment for only this entry's treatment.
     */
    private void scheduleAppointmentThisTreatment() {
        Log.i(TAG, "scheduleAppointmentThisTreatment: selectedItemID " + selectedItemID);
        if (0 == selectedItemID) {
            return;
        }

        TreatmentsTracking treatmentsTracking = treatmentsTrackingAdapter.getSelectedTreatmentsTracking();
        if (null == treatmentsTracking) {
            return;
        }

        // Starts a new appointment at the current time, with this client and this single price
        // list item preselected under "SelectPriceListItem". Request code 12 reloads the list on
        // return.
        Intent calendarAppointmentAddIntent = new Intent(getApplicationContext(), CalendarAppointmentAddActivity.class);
        long currentTimeMillis = System.currentTimeMillis();
        calendarAppointmentAddIntent.putExtra("TimeInMillis", currentTimeMillis);
        calendarAppointmentAddIntent.putExtra("Type", CalendarAppointmentAddActivity.Type.ADD_SELECTED.getVal());
        long clientID = treatmentsTracking.getClientID();
        calendarAppointmentAddIntent.putExtra("SelectClient", clientID);
        long priceListItemID = treatmentsTracking.getPriceListID();
        calendarAppointmentAddIntent.putExtra("SelectPriceListItem", priceListItemID);
        startActivityForResult(calendarAppointmentAddIntent, 12);
    }

    /**
     * Lets the user pick which of the client's tracked treatments go into one new appointment.
     */
    private void scheduleAppointmentSelectTreatments() {
        Log.i(TAG, "scheduleAppointmentSelectTreatments: selectedItemID " + selectedItemID);
        if (0 == selectedItemID) {
            return;
        }

        TreatmentsTracking treatmentsTracking = treatmentsTrackingAdapter.getSelectedTreatmentsTracking();
        if (null == treatmentsTracking) {
            return;
        }

        long clientID = treatmentsTracking.getClientID();
        // Gets every tracked treatment of the selected entry's client, and all of them start
        // checked. For three treatments, isChecked is [true, true, true] and selectedPosition is
        // [0, 1, 2].
        List<TreatmentsTracking> treatmentsTrackingList = treatmentsTrackingAdapter.getClientTreatmentsTrackingList(clientID);
        List<String> treatmentsTrackingNamesList = Lists.newArrayList();
        boolean[] isChecked = new boolean[treatmentsTrackingList.size()];
        List<Integer> selectedPosition = Lists.newArrayList();
        int index = 0;
        for (TreatmentsTracking treatmentsTrackingItem : treatmentsTrackingList) {
            treatmentsTrackingNamesList.add(treatmentsTrackingItem.getItemName());
            isChecked[index] = true;
            selectedPosition.add(index++);
        }

        CharSequence[] treatmentsTrackingNames = treatmentsTrackingNamesList.toArray(new CharSequence[treatmentsTrackingNamesList.size()]);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        String dialogTitle = getString(R.string.treatments_tracking_context_menu_schedule_appointment_select_treatments) +  ": " +  treatmentsTracking.getClientName();
        dialog.setTitle(dialogTitle);

        // Keeps selectedPosition in step with the checkboxes. Removal goes by value through
        // Integer.valueOf, not by index. For example, unchecking item 1 turns [0, 1, 2] into [0,
        // 2], and checking it again gives [0, 2, 1], so the list follows click order.
        dialog.setMultiChoiceItems(treatmentsTrackingNames, isChecked, (dialog1, item, isChecked1) -> {
            if (isChecked1) {
                // if the user checked the item, add it to the selected items
                selectedPosition.add(item);
            } else if (selectedPosition.contains(item)) {
                // else if the item is already in the array, remove it
                selectedPosition.remove(Integer.valueOf(item));
            }
        });

        dialog.setPositiveButton(R.string.add, (dialog12, which) -> {
            // With nothing checked, only a toast is shown and no appointment screen opens.
            if (0 == selectedPosition.size()) {
                Toast.makeText(getApplicationContext(), getString(R.string.treatments_tracking_context_menu_schedule_appointment_select_treatments) + "\n\n" + getString(R.string.calendar_appointment_add_no_treatments_selected), Toast.LENGTH_LONG).show();
                return;
            }

            // Builds a comma-separated list of price list IDs by matching each checked name
            // against the client's treatments. Checked positions 0 and 2 with IDs 5 and 9 give
            // "5,9".
            StringBuilder priceListItemIDsBuilder = new StringBuilder();
            for (Integer position : selectedPosition) {
                CharSequence chosenItem = treatmentsTrackingNames[position];
                for (TreatmentsTracking treatmentsTrackingItem : treatmentsTrackingList) {
                    if (treatmentsTrackingItem.getItemName().equals(chosenItem.toString())) {
                        if (priceListItemIDsBuilder.length() > 0) {
                            priceListItemIDsBuilder.append(",");
                        }

                        priceListItemIDsBuilder.append(treatmentsTrackingItem.getPriceListID());
                    }
                }
            }

            Intent calendarAppointmentAddIntent = new Intent(getApplicationContext(), CalendarAppointmentAddActivity.class);
            long currentTimeMillis = System.currentTimeMillis();
            calendarAppointmentAddIntent.putExtra("TimeInMillis", currentTimeMillis);
            calendarAppointmentAddIntent.putExtra("Type", CalendarAppointmentAddActivity.Type.ADD_SELECTED.getVal());
            calendarAppointmentAddIntent.putExtra("SelectClient", clientID);
            // Several IDs travel as one string under "SelectPriceListItems", not the single
            // "SelectPriceListItem" long used when scheduling one treatment.
            calendarAppointmentAddIntent.putExtra("SelectPriceListItems", priceListItemIDsBuilder.toString());
            startActivityForResult(calendarAppointmentAddIntent, 12);
        });

        dialog.setNegativeButton(R.string.cancel, (dialog14, which) -> {
            //Nothing to do here.
        });

        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // resultCode is not checked here, so a cancelled add or edit also reloads the list.
        Log.i(TAG, "onActivityResult resultCode NOT OK: " + resultCode + " (reqCode=" + requestCode + ")");

        switch (requestCode) {
            case 12: //New
            case 13: //Edit
                refreshData();
                break;

            // Request code 22 repeats the call action for the entry that is still selected.
            case 22:
                handleClientCall();
                break;

            default:
                //Nothing to do for other request codes
        }
    }

    @Override
    public void onLicenseSubscribed() {
        Log.i(TAG, "Subscription Active - OK");
    }

    @Override
    public void onLicenseNotSubscribed() {
        // The banner is set up only for users without an active subscription.
        initMobileAdBanner(adView);
    }

    /**
     * The query is cleared first so the reloaded list is not left filtered by old search text.
     */
    private void refreshData() {
        searchView.setQuery("", true);
        treatmentsTrackingAdapter.refreshData();
    }

    /**
     * Opens the add screen in ADD mode with nothing preselected; request code 12 reloads the list
     * when it returns.
     */
    public void onNewClick(View view) {
        Intent treatmentsTrackingAddIntent = new Intent(getApplicationContext(), TreatmentsTrackingAddActivity.class);
        treatmentsTrackingAddIntent.putExtra("Type", CalendarAppointmentAddActivity.Type.ADD.getVal());
        startActivityForResult(treatmentsTrackingAddIntent, 12);
    }

    public void onAllTreatmentsClick(View view) {
        setFilter(true);
    }

    public void onNoNextAppointmentClick(View view) {
        setFilter(false);
    }

    /**
     * Falls back to true, the all-treatments view, when the key has never been saved.
     */
    private boolean isAllTreatmentsSelected() {
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        return sharedPref.getBoolean(KEY_ALL_TREATMENTS_SELECTED, true); //By default return True
    }

    /**
     * apply writes to disk in the background, while the new value can be read back at once, so the
     * next onCreate restores it. The adapter is then told to re-filter.
     */
    private void setFilter(boolean isAllTreatments) {
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(KEY_ALL_TREATMENTS_SELECTED, isAllTreatments);
        editor.apply();

        treatmentsTrackingAdapter.setAllTreatmentsSelected(isAllTreatments);
    }

    /**
     * Closes the screen without setting any result.
     */
    public void onBackClick(View view) {
        finish();
    }
}

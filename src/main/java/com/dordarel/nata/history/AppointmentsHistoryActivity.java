/*
 * Shows one client's appointment and treatment-group history in a list, with a popup menu on each
 * row for editing, deleting, hair color or taking payment. onCreate reads the client ID from the
 * launching intent, loads the price list, the appointment map and the treatment groups from
 * nataDB, and gives them to the adapter. The click handlers take the clicked view, read an ID from
 * its tag and build a popup from one shared menu resource, hiding the items that do not apply.
 * Each action either deletes after a yes/no dialog or starts another activity for a result, and a
 * success on either path ends in refreshData. The ad banner starts hidden and is set up only when
 * the license callback reports no subscription.
 */
package com.dordarel.nata.history;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.gms.ads.AdView;
import com.google.common.base.Strings;
import com.dordarel.nata.R;
import com.dordarel.nata.analytics.NataAnalytics;
import com.dordarel.nata.balance.AddMovementActivity;
import com.dordarel.nata.balance.Movement;
import com.dordarel.nata.calendar.Appointment;
import com.dordarel.nata.calendar.AppointmentBase;
import com.dordarel.nata.calendar.CalendarAppointmentAddActivity;
import com.dordarel.nata.calendar.Treatment;
import com.dordarel.nata.calendar.TreatmentGroup;
import com.dordarel.nata.clients.Client;
import com.dordarel.nata.common.NataActivity;
import com.dordarel.nata.common.NataGeneralParams;
import com.dordarel.nata.common.NataPermissions;
import com.dordarel.nata.common.NataRecyclerView;
import com.dordarel.nata.haircolor.HairColorActivity;
import com.dordarel.nata.pricelist.PriceListItem;

import java.util.List;
import java.util.Map;

public class AppointmentsHistoryActivity extends NataActivity {
    private static final String TAG = "AppointmentHistActivity";

    /**
     * Intent extra that must hold the client ID as a long; without it clientID stays at or below
     * zero and the screen loads nothing.
     */
    public static final String BUNDLE_KEY_CLIENT_ID = "CLIENT_ID";
    static final String ANALYTICS_CATEGORY = "Appointments History";

    /**
     * Shared by appointment edits and movement edits, so both take the same refresh path in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_DONE_EDIT = 123;
    private static final int REQUEST_CODE_MOVED_TO_BALANCE = 124;

    private NataRecyclerView clientsTreatmentsHistoryRecyclerView;
    private List<TreatmentGroup> treatmentGroupList;
    private AppointmentsHistoryRecyclerViewAdapter recyclerViewAdapter;

    private long clientID;
    /**
     * Keyed by appointment ID; onMenuItemClick resolves row tags here, so refreshData replaces it
     * together with treatmentGroupList to keep it in step with the adapter.
     */
    private Map<Long, AppointmentBase> appointmentsHistoryMap;
    /**
     * Used only to decide whether the hair color item is shown in the appointment menu.
     */
    private List<PriceListItem> priceListList;

    /**
     * Read once in onCreate, so a change to the general params is not seen until the activity is
     * created again.
     */
    private boolean hairColorSupport;
    /**
     * Stays null if the layout has no view with this ID; the null is still passed to
     * initMobileAdBanner.
     */
    private AdView adView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_clients_history);

        clientsTreatmentsHistoryRecyclerView = (NataRecyclerView)findViewById(R.id.clients_treatments_history_recycler_view);

        Bundle extras = getIntent().getExtras();
        // Bundle.getLong returns 0 for a missing key, so both a missing extra and no extras fail
        // the clientID > 0 check below.
        clientID = -1;
        if (extras != null) {
            clientID = extras.getLong(BUNDLE_KEY_CLIENT_ID);
        }
        Log.i(TAG, "Clicked on Client ID " + clientID);

        // When this check fails, the adapter, map and group list stay null and the list stays
        // empty, while the ad handling below still runs.
        if (clientID > 0) {
            priceListList = nataDB.priceListGetAllItems();
            appointmentsHistoryMap = nataDB.appointmentGetClientHistoryMap(clientID, false);
            hairColorSupport = NataGeneralParams.getInstance(this).isHairColorSupport();

            // The current contacts read permission is passed in; the title is extended only when a
            // client is found, for example "History" becomes "History - " followed by the client's
            // full name.
            Client client = nataDB.clientsGetByID(this, NataPermissions.contactsIsReadPermitted(this), clientID);
            if (client != null) {
                TextView txtClientsHistoryTitle = (TextView) findViewById(R.id.clients_treatments_history_title);
                txtClientsHistoryTitle.setText(txtClientsHistoryTitle.getText().toString() + " - " + client.getFullName());
            }

            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
            linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            clientsTreatmentsHistoryRecyclerView.setLayoutManager(linearLayoutManager);
            // show no selection
            clientsTreatmentsHistoryRecyclerView.setAllowSelection(false);

            clientsTreatmentsHistoryRecyclerView.setHasFixedSize(true);
            // Loaded after the appointment map and passed with it, so the adapter gets both views
            // of the same client's history.
            treatmentGroupList = nataDB.treatmentGroupGetListByClientID(clientID, false);
            recyclerViewAdapter = new AppointmentsHistoryRecyclerViewAdapter(this, getResources(), nataDB, appointmentsHistoryMap, treatmentGroupList);
            clientsTreatmentsHistoryRecyclerView.setAdapter(recyclerViewAdapter);
        }

        adView = findViewById(R.id.adView);
        if (adView != null) {
            // Hidden until onLicenseNotSubscribed sets up the banner; with an active subscription
            // it never appears.
            adView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLicenseSubscribed() {
        Log.i(TAG, "Subscription Active - OK");
    }

    @Override
    public void onLicenseNotSubscribed() {
        initMobileAdBanner(adView);
    }

    /**
     * Started without a request code, so returning from hair color does not refresh the list.
     */
    public void hairColor(long appointmentID) {
        Intent intent = new Intent(this, HairColorActivity.class);
        intent.putExtra("AppointmentID", appointmentID);
        startActivity(intent);
    }

    /**
     * Started for a result so a RESULT_OK return reloads the history through onActivityResult.
     */
    public void editAppointment(long appointmentID) {
        Intent intent = new Intent(this, CalendarAppointmentAddActivity.class);
        intent.putExtra("Type", CalendarAppointmentAddActivity.Type.EDIT.getVal());
        intent.putExtra("AppointmentID", appointmentID);
        startActivityForResult(intent, REQUEST_CODE_DONE_EDIT);
    }

    public void onMenuTreatmentGroupClick(View v) {
        // The tag must hold the group ID as a decimal string; an empty tag is logged and ignored,
        // and any other non-numeric text makes Long.parseLong throw.
        String treatmentGroupIDStr = v.getTag().toString();
        Log.i(TAG, "treatmentGroup ID: " + treatmentGroupIDStr);
        if (Strings.isNullOrEmpty(treatmentGroupIDStr)) {
            Log.e(TAG, "treatmentGroup ID isNullOrEmpty !!! ");
            return;
        }

        final long treatmentGroupID = Long.parseLong(treatmentGroupIDStr);
        // The same menu resource serves group, movement and appointment rows; each caller hides
        // what does not apply to it.
        MenuBuilder menuBuilder = new MenuBuilder(this);
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.popup_menu_history_item, menuBuilder);
        MenuPopupHelper menu = new MenuPopupHelper(this, menuBuilder, v);
        menu.setForceShowIcon(true);
        menuBuilder.setCallback(new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_edit:
                        break;
                    case R.id.menu_delete:
                        deleteTreatmentGroup(treatmentGroupID);
                        break;
                    case R.id.menu_get_payment:
                        getPaymentForTreatmentGroup(treatmentGroupID);
                        break;
                    default:
                        return false;
                }

                return true;
            }

            @Override
            public void onMenuModeChange(MenuBuilder menu) { }
        });

        // For groups only hair color is hidden, so edit, delete and get payment stay visible.
        hideMenuItem(menuBuilder, R.id.menu_hair_color);
        menu.show();
    }

    /**
     * The group is read again only to put its name in the confirmation text; if it is gone, the
     * error is logged and no dialog appears.
     */
    private void deleteTreatmentGroup(long treatmentGroupID) {
        TreatmentGroup treatmentGroup = nataDB.treatmentGroupGetByID(treatmentGroupID);
        if (treatmentGroup == null) {
            Log.e(TAG, "treatmentGroup ID NULL !!! ");
            return;
        }

        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    // The list is reloaded only when the delete reports success; a false result
                    // leaves the screen as it was.
                    if (nataDB.treatmentGroupDeleteByID(treatmentGroupID)) {
                        refreshData();
                    }
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    //No button clicked
                    break;
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.clients_treatments_history_sure_delete, treatmentGroup.getName()));
        builder.setPositiveButton(R.string.yes, dialogClickListener);
        builder.setNegativeButton(R.string.no, dialogClickListener);
        builder.show();
    }

    private void getPaymentForTreatmentGroup(long treatmentGroupID) {
        Intent intent = new Intent(this, TreatmentGroupMoveToBalanceActivity.class);
        intent.putExtra("TREATMENT_GROUP_ID", treatmentGroupID);
        startActivityForResult(intent, REQUEST_CODE_MOVED_TO_BALANCE);
        // The analytics event is sent when the payment screen opens, whether or not the user
        // finishes it there.
        NataAnalytics.sendEvent(this, ANALYTICS_CATEGORY, "Treatments Group Moved To Balance");
    }

    public void onMenuMovementClick(View v) {
        String movementIDStr = v.getTag().toString();
        Log.i(TAG, "movementIDStr ID: " + movementIDStr);
        if (Strings.isNullOrEmpty(movementIDStr)) {
            Log.e(TAG, "movementIDStr ID isNullOrEmpty !!! ");
            return;
        }

        // The movement is loaded before the menu is shown, and the menu actions work on this
        // object; if it is missing, no menu opens.
        final long movementID = Long.parseLong(movementIDStr);
        Movement movement = nataDB.balanceGetMovementByID(movementID);
        if (movement == null) {
            Log.e(TAG, "movement is NULL !!! ");
            return;
        }

        MenuBuilder menuBuilder = new MenuBuilder(this);
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.popup_menu_history_item, menuBuilder);
        MenuPopupHelper menu = new MenuPopupHelper(this, menuBuilder, v);
        menu.setForceShowIcon(true);
        menuBuilder.setCallback(new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_edit:
                        editMovement(movement);
                        break;
                    case R.id.menu_delete:
                        deleteMovement(movement);
                        break;
                    default:
                        return false;
                }

                return true;
            }

            @Override
            public void onMenuModeChange(MenuBuilder menu) { }
        });

        hideMenuItem(menuBuilder, R.id.menu_hair_color);
        // Movement rows keep only edit and delete.
        hideMenuItem(menuBuilder, R.id.menu_get_payment);
        menu.show();
    }

    private void editMovement(Movement movement) {
        Intent intent = new Intent(this, AddMovementActivity.class);
        // Reuses REQUEST_CODE_DONE_EDIT, so a saved movement refreshes the list like an edited
        // appointment.
        intent.putExtra("EditMovementID", movement.getID());
        startActivityForResult(intent, REQUEST_CODE_DONE_EDIT);
    }

    private void deleteMovement(Movement movement) {
        final long movementID = movement.getID();
        final String message = movement.getDetails();
        // Not cancelable, so only the two buttons close the dialog; the null negative listener
        // just dismisses it.
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(getString(R.string.activity_balance_sure_delete, message))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.yes), (dialog, id) -> {
                    // A failed delete is logged and the list is left unchanged.
                    if (!nataDB.balanceDeleteMovementByID(movementID)) {
                        Log.e(TAG, "Failed to Delete Movement ID " + movementID);
                        return;
                    }

                    refreshData();
                })
                .setNegativeButton(getString(R.string.no), null)
                .create();
        alertDialog.show();
    }

    public void onMenuChildClick(View v) {
        String treatmentIDStr = v.getTag().toString();
        Log.i(TAG, "treatment ID: " + treatmentIDStr);
        if (Strings.isNullOrEmpty(treatmentIDStr)) {
            Log.e(TAG, "treatmentIDStr ID isNullOrEmpty !!! ");
            return;
        }

        // The ID is searched linearly through every group's treatments; the first match whose
        // appointment is a Nata appointment opens the menu, and if none qualifies nothing is
        // shown.
        long treatmentID = Long.parseLong(treatmentIDStr);
        for (TreatmentGroup treatmentGroup : treatmentGroupList) {
            for (Treatment treatment : treatmentGroup.getTreatmentList()) {
                if (treatmentID == treatment.getID()) {
                    // Match appointment ID and treatment.
                    long appointmentID = treatment.getAppointmentID();
                    // Read from the database by the treatment's appointment ID rather than from
                    // appointmentsHistoryMap.
                    AppointmentBase appointmentBase = nataDB.appointmentGetByID(appointmentID);

                    if ((appointmentBase != null) && Appointment.isNataAppointment(appointmentBase)) {
                        Appointment appointment = (Appointment) appointmentBase;
                        handleMenuItemClick(v, appointment);
                        return;
                    }
                }
            }
        }
    }

    public void onMenuItemClick(View v) {
        String appointmentIDStr = v.getTag().toString();
        Log.i(TAG, "appointment ID: " + appointmentIDStr);
        if (Strings.isNullOrEmpty(appointmentIDStr)) {
            Log.e(TAG, "appointmentIDStr ID isNullOrEmpty !!! ");
            return;
        }

        long appointmentID = Long.parseLong(appointmentIDStr);
        // Resolved from the map loaded at onCreate or at the last refreshData, not from the
        // database.
        AppointmentBase appointmentBase = appointmentsHistoryMap.get(appointmentID);
        if (!Appointment.isNataAppointment(appointmentBase)) {
            Log.e(TAG, "The Appointment is Nata Appointment( !!! ");
            return;
        }

        Appointment appointment = (Appointment) appointmentBase;
        handleMenuItemClick(v, appointment);
    }

    /**
     * Builds the appointment popup, which offers edit and, only when it applies, hair color.
     */
    private void handleMenuItemClick(View v, final Appointment appointment) {
        MenuBuilder menuBuilder = new MenuBuilder(this);
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.popup_menu_history_item, menuBuilder);
        MenuPopupHelper menu = new MenuPopupHelper(this, menuBuilder, v);
        menu.setForceShowIcon(true);
        menuBuilder.setCallback(new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_edit:
                        editAppointment(appointment.getID());
                        return true;
                    case R.id.menu_hair_color:
                        hairColor(appointment.getID());
                        return true;
                    default:
                        return false;
                }
            }

            @Override
            public void onMenuModeChange(MenuBuilder menu) {
            }
        });

        StringBuilder treatmentNames = new StringBuilder();
        boolean treatmentsHasHairColorSupport = false;
        // Treatments that belong to a group are skipped. For example, with a grouped coloring
        // treatment and an ungrouped haircut, only the haircut is checked, so hair color stays
        // hidden unless the haircut matches a hair color price list item and hair color support is
        // on.
        for (Treatment treatment : appointment.getTreatments()) {
            if (treatment.isBelongsToGroup()) {
                continue;
            }

            if (treatmentNames.length() > 0) {
                treatmentNames.append("\n");
            }

            String treatmentName = treatment.getName();
            treatmentNames.append(treatmentName);

            if (hairColorSupport &&
                    HairColorActivity.isTreatmentHasHairColor(priceListList, treatmentName)) {
                treatmentsHasHairColorSupport = true;
            }
        }

        if (!treatmentsHasHairColorSupport) {
            hideMenuItem(menuBuilder, R.id.menu_hair_color);
        }

        // Appointments cannot be deleted or paid from here, so these items are always hidden.
        hideMenuItem(menuBuilder, R.id.menu_delete);
        hideMenuItem(menuBuilder, R.id.menu_get_payment);
        menu.show();
    }

    /**
     * Quietly does nothing when the ID is not in the inflated menu.
     */
    private static void hideMenuItem(MenuBuilder menu, int itemID) {
        MenuItem menuDelete = menu.findItem(itemID);
        if (menuDelete != null) {
            menuDelete.setVisible(false);
        }
    }

    /**
     * The fields are replaced as well as the adapter data, so later tag lookups in onMenuItemClick
     * and onMenuChildClick see the reloaded history.
     */
    private void refreshData() {
        Log.i(TAG, "refreshData");
        appointmentsHistoryMap = nataDB.appointmentGetClientHistoryMap(clientID, false);
        treatmentGroupList = nataDB.treatmentGroupGetListByClientID(clientID, false);
        recyclerViewAdapter.refreshData(appointmentsHistoryMap, treatmentGroupList);
        // Setting the same adapter again makes the list rebind every row from the new data.
        clientsTreatmentsHistoryRecyclerView.setAdapter(recyclerViewAdapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the two codes started here are handled; result codes other than OK and CANCELED are
        // ignored.
        if ((requestCode == REQUEST_CODE_DONE_EDIT) ||
            (requestCode == REQUEST_CODE_MOVED_TO_BALANCE)) {
            // Used only for logging: "NA" when no data is returned, and the extra's value
            // otherwise.
            String resultStr = "NA";
            if (data != null) {
                resultStr = data.getStringExtra("RESULT");
            }

            if (resultCode == RESULT_OK) {
                Log.i(TAG, "onActivityResult Update Appointment (OK): " + resultStr);
                refreshData();

            } else if (resultCode == RESULT_CANCELED) {
                Log.i(TAG, "onActivityResult Update Appointment (Canceled): " + resultStr);
            }
        }
    }

    /**
     * Closes the screen without returning a result.
     */
    public void onBackClick(View v) {
        finish();
    }

}

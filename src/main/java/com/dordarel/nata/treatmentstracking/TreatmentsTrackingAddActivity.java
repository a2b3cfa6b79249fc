/*
 * Creates a tracked treatment for a client and price list item pair, or changes the pair of an
 * existing one. The launching intent's "Type" extra selects the mode. In EDIT mode the screen also
 * reads INTENT_CLIENT_ID and INTENT_PRICE_LIST_ITEM_ID, loads both records to label the buttons,
 * and keeps the existing row in treatmentsTrackingOrg. The two buttons open the client and price
 * list pickers (request codes 3 and 4), and their results replace selectedClient and
 * priceListItem. onOKClick checks both, rejects a pair that is already tracked, then updates or
 * adds through TreatmentsTracking and finishes with RESULT_OK.
 */
package com.dordarel.nata.treatmentstracking;

import android.Manifest;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.annotation.NonNull;

import com.dordarel.nata.R;
import com.dordarel.nata.calendar.CalendarAppointmentAddActivity;
import com.dordarel.nata.calendar.CalendarClientSelectActivity;
import com.dordarel.nata.calendar.CalendarPriceListItemSelectActivity;
import com.dordarel.nata.clients.Client;
import com.dordarel.nata.common.NataFragmentActivity;
import com.dordarel.nata.common.NataGeneralParams;
import com.dordarel.nata.common.NataPermissions;
import com.dordarel.nata.pricelist.PriceListItem;

import pub.devrel.easypermissions.EasyPermissions;

public class TreatmentsTrackingAddActivity extends NataFragmentActivity {
    private static final String TAG = "TrackingAddActivity";

    /**
     * Extra keys filled in by TreatmentsTrackingActivity.handleEdit.
     */
    public static final String INTENT_CLIENT_ID = "ClientID";
    public static final String INTENT_PRICE_LIST_ITEM_ID = "PriceListItemID";

    private String currencySign;
    private String minutes;
    private Button clientsButton;
    private Button priceListItemButton;

    private Client selectedClient = null;
    private PriceListItem priceListItem = null;
    private boolean rtl = false;
    /**
     * Stays UNKNOWN when there is no intent; any type other than EDIT takes the add path in
     * onOKClick.
     */
    CalendarAppointmentAddActivity.Type type = CalendarAppointmentAddActivity.Type.UNKNOWN;
    /**
     * Set only in EDIT mode when both IDs are non-zero. onOKClick uses it to detect an unchanged
     * pair and to find the row ID to update.
     */
    TreatmentsTracking treatmentsTrackingOrg = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_treatments_tracking_add);
        // Touches outside the window do not close it, so only OK, Cancel or Back end the screen.
        setFinishOnTouchOutside(false);

        Resources resources = getResources();
        currencySign = NataGeneralParams.getCurrencySign(this, resources);
        rtl = NataGeneralParams.getInstance(this).isRTL();
        minutes = resources.getString(R.string.calendar_minutes);

        clientsButton = findViewById(R.id.clients_button);
        priceListItemButton = findViewById(R.id.price_list_item_button);

        // Requests GET_ACCOUNTS with request code 22, and onRequestPermissionsResult routes the
        // answer to EasyPermissions.
        boolean permitContactsGet = EasyPermissions.hasPermissions(this,Manifest.permission.GET_ACCOUNTS);
        if (!permitContactsGet) {
            EasyPermissions.requestPermissions(this, getString(R.string.activity_calendar_sync_need_access_message),
                    22, Manifest.permission.GET_ACCOUNTS);
        }

        Intent calendarAddIntent = getIntent();
        if (null == calendarAddIntent) {
            Log.w(TAG, "onCreate intent is NULL");
            return;
        }

        int intVal = calendarAddIntent.getIntExtra("Type", 0);
        type = CalendarAppointmentAddActivity.Type.parse(intVal);
        if (CalendarAppointmentAddActivity.Type.EDIT == type) {
            long clientID = calendarAddIntent.getLongExtra(TreatmentsTrackingAddActivity.INTENT_CLIENT_ID, 0);
            long priceListItemID = calendarAddIntent.getLongExtra(TreatmentsTrackingAddActivity.INTENT_PRICE_LIST_ITEM_ID, 0);
            // If either ID is 0, setup stops here, leaving the records, the buttons and
            // treatmentsTrackingOrg unset.
            if (0 == clientID) {
                Log.w(TAG, "onCreate clientID is 0.");
                return;
            }
            if (0 == priceListItemID) {
                Log.w(TAG, "onCreate priceListItemID is 0.");
                return;
            }

            // Either lookup may return null. In that case the button keeps its layout text, and
            // the original record still gets the ID with an empty name.
            selectedClient = nataDB.clientsGetByID(this, NataPermissions.contactsIsReadPermitted(this), clientID);
            priceListItem = nataDB.priceListGetItemByID(priceListItemID);
            if (null != selectedClient) {
                CalendarAppointmentAddActivity.setClientButtonText(clientsButton, selectedClient, rtl);
            }
            if (null != priceListItem) {
                CalendarAppointmentAddActivity.setPriceListItemButtonText(priceListItemButton, priceListItem, currencySign, rtl, minutes);
            }

            // The caller passes only the two IDs, so the row's own ID is looked up from the pair.
            long treatmentsTrackingID = TreatmentsTracking.getTreatmentsTrackingIDByClientAndPriceListItemIDs(nataDB, clientID, priceListItemID);
            treatmentsTrackingOrg = new TreatmentsTracking(treatmentsTrackingID, clientID, priceListItemID,
                    (null != selectedClient) ? selectedClient.getFullName() : "",
                    (null != priceListItem) ? priceListItem.getItemName() : "");
        } else {
            // Add mode starts with both selections empty.
            clientsButton.setText("");
            priceListItemButton.setText("");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding the result lets EasyPermissions run its callbacks on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    public void onSelectClientClick(View v) {
        Intent clientSelectIntent = new Intent(TreatmentsTrackingAddActivity.this, CalendarClientSelectActivity.class);
        startActivityForResult(clientSelectIntent, 3);
    }

    public void onSelectPriceListClick(View v) {
        Intent pLItemSelectIntent = new Intent(TreatmentsTrackingAddActivity.this, CalendarPriceListItemSelectActivity.class);
        startActivityForResult(pLItemSelectIntent, 4);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker leaves the current selection unchanged.
        if (RESULT_OK != resultCode) {
            Log.w(TAG, "onActivityResult resultCode NOT OK: " + resultCode + " (reqCode=" + requestCode + ")");
            return;
        }

        switch (requestCode) {
            case 3: { //Client selection
                // The picker returns its choice under "SelectClient", with 0 if the extra is
                // missing. If the lookup returns null, the old button text stays but
                // selectedClient becomes null, so OK will ask for a client again.
                long clientID = data.getLongExtra("SelectClient", 0);
                Log.d(TAG, "clientID: " +  clientID);
                selectedClient = nataDB.clientsGetByID(this, NataPermissions.contactsIsReadPermitted(this), clientID);
                if (null != selectedClient) {
                    CalendarAppointmentAddActivity.setClientButtonText(clientsButton, selectedClient, rtl);
                }
                break;
            }

            case 4: { //Price list item selection
                long priceListItemID = data.getLongExtra("SelectPriceListItem", 0);
                Log.d(TAG, "Price List Item ID: " + priceListItemID);
                priceListItem = nataDB.priceListGetItemByID(priceListItemID);
                CalendarAppointmentAddActivity.setPriceListItemButtonText(priceListItemButton, priceListItem, currencySign, rtl, minutes);
                break;
            }
        }
    }

    public void onOKClick(View v) {
        if (null == selectedClient) {
            showToastLong(R.string.calendar_appointment_add_no_clients_selected);
            return;
        }

        if (null == priceListItem) {
            showToastLong(R.string.calendar_appointment_add_no_treatments_selected);
            return;
        }

        long clientID = selectedClient.getID();
        long priceListItemID = priceListItem.getID();

        // For EDIT, an unchanged pair closes with OK and writes nothing, and a pair that is
        // already tracked shows a toast and keeps the screen open. Otherwise the row is updated.
        // For example, original (client 7, item 3) changed to item 4 updates the row only if (7,
        // 4) is not tracked yet.
        if (CalendarAppointmentAddActivity.Type.EDIT == type) {
            if ((treatmentsTrackingOrg.getClientID() == clientID) && (treatmentsTrackingOrg.getPriceListID() == priceListItemID)) {
                finish(RESULT_OK); //Nothing changed, just close the window
                return;
            }
            if (TreatmentsTracking.isExists(nataDB, clientID, priceListItemID)) {
                showToastLong(R.string.calendar_add_to_treatments_tracking_exists);
                return;
            }

            // When the update fails, the screen stays open with no message.
            if (TreatmentsTracking.update(this, nataDB, treatmentsTrackingOrg.getID(), clientID, priceListItemID)) {
                finish(RESULT_OK);
            }
        } else if (TreatmentsTracking.isExists(nataDB, clientID, priceListItemID)) {
            showToastLong(R.string.calendar_add_to_treatments_tracking_exists);
            return;
        } else {
            // As with update, a failed add leaves the screen open.
            if (TreatmentsTracking.add(this, nataDB, clientID, priceListItemID)) {
                finish(RESULT_OK);
            }
        }
    }

    public void onCancelClick(View v) {
        finish(RESULT_CANCELED);
    }

    /**
     * Returns the launching intent as the result data, so the caller gets its own extras back with
     * the result code.
     */
    public void finish(int resultCode) {
        setResult(resultCode, getIntent());
        super.finish();
    }

    /**
     * Finishes without setResult, so the caller receives the default RESULT_CANCELED.
     */
    public void onBackClick(View view) {
        finish();
    }
}

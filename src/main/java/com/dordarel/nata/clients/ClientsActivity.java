/*
 * Shows the clients stored in NataDB in a searchable RecyclerView and remembers the last clicked
 * client in selectedClientID, so that the context-menu actions (call, edit, delete, appointment
 * history, message history) act on that client. Adding and editing go through
 * ClientsAddEditDialog, started for a result. onActivityResult hands the returned Client to
 * onActivityResultClient, which writes it to the database, and then reloads the list with the
 * search cleared. An adapter data observer keeps the client count in the title in step with the
 * adapter. Account and contact permissions are requested through EasyPermissions when the screen
 * is created.
 */
package com.dordarel.nata.clients;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.common.collect.Lists;
import com.dordarel.nata.R;
import com.dordarel.nata.clientsmessages.ClientsMessagesActivity;
import com.dordarel.nata.common.INataClickListener;
import com.dordarel.nata.common.NataActivity;
import com.dordarel.nata.common.NataComponent;
import com.dordarel.nata.common.NataDialog;
import com.dordarel.nata.common.NataPermissions;
import com.dordarel.nata.common.NataRecyclerView;
import com.dordarel.nata.common.NataShowcaseTip;
import com.dordarel.nata.db.NataDB;
import com.dordarel.nata.history.AppointmentsHistoryActivity;
import com.dordarel.nata.reminder.ReminderManager;
import com.dordarel.nata.settings.NataPhoneUtil;

import java.io.Serializable;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class ClientsActivity extends NataActivity implements EasyPermissions.PermissionCallbacks {
    private static final String TAG = ClientsActivity.class.getSimpleName();
    /**
     * Startup requests use the INIT code (2). onPermissionsGranted acts only on
     * MY_PERMISSIONS_REQUEST_READ_CONTACTS (22), so a grant from the startup request places no
     * call.
     */
    public static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS_INIT = 2;
    public static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 22;
    public static final int PICK_CONTACT = 1;

    public static final int SELECT_CLIENT_ID = 3;
    public static final int SELECT_TREATMENT_ID = 4;

    private TextView titleClientsTextView;
    private SearchView searchView;

    private ClientsRecyclerViewAdapter clientsRecyclerViewAdapter;

    /**
     * Only onChanged is overridden, so the title count is recomputed only when the adapter reports
     * a whole-data change, not for item-range notifications.
     */
    private class ClientsAdapterDataObserver extends RecyclerView.AdapterDataObserver {
        @Override
        public void onChanged() {
            super.onChanged();
            int itemCount = clientsRecyclerViewAdapter.getItemCount();
            Log.i(TAG, "ClientsAdapterDataObserver.onChanged itemCount: " + itemCount);

            updateTotalClients();
        }
    }

    /**
     * Zero means no client is selected. Any click on a row sets it, and the edit, delete and
     * history handlers return early while it is still zero.
     */
    private long selectedClientID = 0;
    private AdView adView = null;

    public void onBackClick(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_clients);

        searchView = findViewById(R.id.select_item_clear_search_view);
        searchView.setQueryHint(getResources().getString(R.string.calendar_select_hint_search_price_list_item));
        // Each text change filters the adapter at once. Returning false from both callbacks leaves
        // the SearchView's default handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Log.i(TAG, "onQueryTextSubmit: " + query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                Log.i(TAG, "onQueryTextChange: " + newText);
                clientsRecyclerViewAdapter.filter(newText);
                return false;
            }
        });

        // Must be assigned before updateTotalClients runs at creation, because that method writes
        // straight into this view.
        titleClientsTextView = findViewById(R.id.title_clients);
        NataRecyclerView clientsRecyclerView = findViewById(R.id.clients_recycler_view);
        // nataDB comes from NataActivity. The observer is registered before the first count, so
        // later reloads and filters update the title without further calls.
        clientsRecyclerViewAdapter = new ClientsRecyclerViewAdapter(this, nataDB);
        clientsRecyclerViewAdapter.registerAdapterDataObserver(new ClientsAdapterDataObserver());
        updateTotalClients();
        // Single and long clicks only record the selected client; any menu shown afterwards reads
        // that field. A double click also opens the edit dialog for the client. A null client at
        // the position leaves the previous selection in place.
        INataClickListener nataClickListener = new INataClickListener() {
            @Override
            public boolean onItemClick(int position, View view) {
                Client client = clientsRecyclerViewAdapter.getClientAtIndex(position);
                if (client != null) {
                    selectedClientID = client.getID();
                    Log.i(TAG, "Clicked on Client ID " + selectedClientID);
                }
                return false;
            }

            @Override
            public void onUnSelect() {
            }

            @Override
            public boolean onItemLongClick(int position, View view) {
                Client client = clientsRecyclerViewAdapter.getClientAtIndex(position);
                if (client != null) {
                    selectedClientID = client.getID();
                    Log.i(TAG, "Long Clicked on Client ID " + selectedClientID);
                }
                return false;
            }

            @Override
            public boolean onItemDoubleClick(int position, View view) {
                Client client = clientsRecyclerViewAdapter.getClientAtIndex(position);
                if (client != null) {
                    selectedClientID = client.getID();
                    Log.i(TAG, "Double Clicked on Client ID " + selectedClientID);
                    showAddEditDialog(false);
                }
                return false;
            }
        };
        clientsRecyclerView.setAdapter(clientsRecyclerViewAdapter);
        clientsRecyclerView.setNataClickListener(nataClickListener);

        clientsRecyclerView.setHasFixedSize(false);

        // request permissions
        List<String> permList = Lists.newArrayList();

        if (!EasyPermissions.hasPermissions(this, Manifest.permission.GET_ACCOUNTS)) {
            permList.add(Manifest.permission.GET_ACCOUNTS);
        }
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.READ_CONTACTS)) {
            permList.add(Manifest.permission.READ_CONTACTS);
        }
        if (permList.size() > 0) {
            final String[] permissions = permList.toArray(new String[permList.size()]);

            EasyPermissions.requestPermissions(this, getString(R.string.activity_calendar_sync_need_access_message),
                    MY_PERMISSIONS_REQUEST_READ_CONTACTS_INIT,
                    permissions
            );
        }
        // Keeps the keyboard closed on entry even though the search view is on screen.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // The banner starts hidden. It is passed to initMobileAdBanner only from
        // onLicenseNotSubscribed, and a subscribed license leaves it as it is.
        adView = findViewById(R.id.adView);
        if (adView != null) {
            adView.setVisibility(View.GONE);
        }

        FloatingActionButton floatingActionButton = findViewById(R.id.clients_floating_action_button);
        floatingActionButton.setSize(FloatingActionButton.SIZE_NORMAL);

        handleShowTips();
    }

    /**
     * Builds the title from the menu string plus the adapter's count; with 12 visible clients the
     * text ends in " (12)". The count follows the filtered list, not the database total.
     */
    private void updateTotalClients() {
        int itemCount = clientsRecyclerViewAdapter.getItemCount();
        titleClientsTextView.setText(getText(R.string.title_menu_clients) + " (" + itemCount + ")");
    }

    /**
     * Returns true for the five handled ids. Any other id returns false so the system can pass it
     * on.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.menu_clients_call:
                handleCallClient(this, nataDB, selectedClientID);
                break;
            case R.id.menu_edit:
                showAddEditDialog(false);
                break;
            case R.id.menu_delete:
                handleDelete();
                break;
            case R.id.menu_clients_history:
                handleHistory();
                break;
            case R.id.menu_messages_history:
                handleMessagesHistory();
                break;
            default:
                return false;
        }
        return true;
    }

    private void handleShowTips() {
        addTip(new NataShowcaseTip(this, "ClientsTipLongPress",
                R.string.showcase_tip_long_press_context_menu));
    }

    @Override
    public void onLicenseSubscribed() {
        android.util.Log.i(TAG, "Subscription Active - OK");
    }

    @Override
    public void onLicenseNotSubscribed() {
        initMobileAdBanner(adView);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // EasyPermissions then reports the outcome through onPermissionsGranted or
        // onPermissionsDenied below.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Static so that other screens can apply a ClientsAddEditDialog result the same way. The
     * request code alone chooses add or update. Any other code, a null intent, missing extras or a
     * RESULT_CLIENT that is not a Client returns without changes.
     */
    public static void onActivityResultClient(Context context, NataDB nataDB, int requestCode, int resultCode, Intent intent) {
        boolean isAdd;
        if (requestCode == ClientsAddEditDialog.INTENT_REQUEST_UPDATE) {
            isAdd = false;
        } else if (requestCode == ClientsAddEditDialog.INTENT_REQUEST_ADD) {
            isAdd = true;
        } else {
            return;
        }

        if (intent == null) {
            return;
        }

        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }

        Serializable serializable = extras.getSerializable("RESULT_CLIENT");
        if (!(serializable instanceof Client)) {
            return;
        }
        if (isAdd) {
            Client clientNew = (Client) serializable;
            nataDB.clientsAdd(context, clientNew);
        } else {
            Client client = (Client) serializable;
            boolean isSMSPermittedChanged = false;

            // The old record must be read before clientsUpdate, or the comparison would see the
            // new value and never detect a change.
            Client clientOld = nataDB.clientsGetByID(context, NataPermissions.contactsIsReadPermitted(context), client.getID());
            if (clientOld != null && clientOld.isAllowSMS() != client.isAllowSMS()) {
                isSMSPermittedChanged = true;
            }

            nataDB.clientsUpdate(client);
            // Reminders are touched only when allowSMS actually flips. For example, old true and
            // new false removes all of the client's appointment reminders, and false to true adds
            // them, on a separate thread off the UI thread.
            if (isSMSPermittedChanged) {
                new Thread(() -> {
                    /* Update reminders since the SMS permitted flag changed */
                    if (client.isAllowSMS()) {
                        ReminderManager.getInstance(context).addAllAppointmentReminders(context, client);
                    } else {
                        ReminderManager.getInstance(context).removeAllAppointmentReminders(context, client);
                    }
                }).start();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Runs for every result, whatever the request code, so the list is reloaded even when
        // onActivityResultClient ignored the result.
        onActivityResultClient(this, nataDB, requestCode, resultCode, intent);
        refreshData();
    }

    private void refreshData() {
        // Clearing the query reaches onQueryTextChange when text was present, which resets the
        // adapter filter before the data is reloaded.
        searchView.setQuery("", true);
        clientsRecyclerViewAdapter.refreshData(this);
    }

    /**
     * Adding needs no selection. Editing sends the selected ID and does nothing while no client is
     * selected.
     */
    private void showAddEditDialog(boolean isAdd) {
        Intent intent = new Intent(this, ClientsAddEditDialog.class);
        if (isAdd) {
            intent.putExtra("Type", "Add");

            startActivityForResult(intent, ClientsAddEditDialog.INTENT_REQUEST_ADD);
        } else {
            if (selectedClientID == 0) {
                return;
            }

            intent.putExtra("Type", "Edit");
            intent.putExtra("ClientID", selectedClientID);

            startActivityForResult(intent, ClientsAddEditDialog.INTENT_REQUEST_UPDATE);
        }
    }

    public void onNewClick(View v) {
        showAddEditDialog(true /*isAdd*/);
    }

    /**
     * The client is read first to put its full name in the confirmation text; an ID with no record
     * shows no dialog. The same listener serves both buttons, and only the positive one deletes
     * and refreshes.
     */
    public void handleDelete() {

        if (selectedClientID == 0) {
            return;
        }

        Client client = nataDB.clientsGetByID(this, NataPermissions.contactsIsReadPermitted(this), selectedClientID);
        if (client == null) {
            return;
        }

        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                //Yes button clicked
                nataDB.clientsDeleteByID(this, selectedClientID);
                refreshData();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.clients_edit_sure_delete, client.getFullName())).setPositiveButton(R.string.yes, dialogClickListener)
                .setNegativeButton(R.string.no, dialogClickListener).show();
    }

    /**
     * The selected ID travels as the CLIENT_ID long extra, the same key that handleMessagesHistory
     * uses.
     */
    public void handleHistory() {
        if (selectedClientID == 0) {
            return;
        }

        Intent intent = new Intent(this, AppointmentsHistoryActivity.class);
        Bundle bundle = new Bundle();
        bundle.putLong("CLIENT_ID", selectedClientID);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    public void onSMSClick(View view) {
        sendSMS();
    }

    private void sendSMS() {
        Intent intent = new Intent(this, ClientsSendSMSActivity.class);
        startActivity(intent);
    }

    /**
     * Static so other activities can offer the same call dialog. Radio phone1 always shows the
     * first available number. With both numbers set, both radios show. With only phone1, phone2 is
     * hidden. With only phone2, its number goes into the phone1 radio. With neither, the method
     * returns without showing the dialog.
     */
    public static void openCallDialog(final Activity activity, @NonNull Client client) {
        final NataDialog nataDialog = new NataDialog(activity, R.layout.layout_clients_make_a_phone_call);

        TextView nameText = nataDialog.findViewById(R.id.text_title);
        nameText.setText(client.getFullName());

        RadioButton phone1 = nataDialog.findViewById(R.id.phone1);
        RadioButton phone2 = nataDialog.findViewById(R.id.phone2);

        // The RTL mark is put before each displayed number, and that prefixed text is what the
        // call button passes to placeAPhoneCall.
        String markRTL = NataComponent.getRTLMark(false);
        String phone1Str = client.getPhone1();
        String phone2Str = client.getPhone2();
        if (phone1Str != null && !phone1Str.isEmpty()) {
            if (phone2Str != null && !phone2Str.isEmpty()) {
                phone1.setVisibility(View.VISIBLE);
                phone2.setVisibility(View.VISIBLE );
                phone1.setText(markRTL + phone1Str);
                phone2.setText(markRTL + phone2Str);
            } else {
                phone2.setVisibility(View.GONE);
                phone1.setText(markRTL + phone1Str);
            }
        } else {
            if (phone2Str == null || phone2Str.isEmpty()) {
                // No phone is applicable
                return;
            }
            phone2.setVisibility(View.GONE);
            phone1.setText(markRTL + phone2Str);
        }

        Button dialogButtonCancel = nataDialog.findViewById(R.id.dialog_cancel);
        dialogButtonCancel.setOnClickListener(v -> nataDialog.dismiss());

        Button dialogButtonCall = nataDialog.findViewById(R.id.dialog_call);
        // If phone1 is not checked the phone2 text is used, even when phone2 is hidden.
        dialogButtonCall.setOnClickListener(v -> {
            nataDialog.dismiss();

            String phoneNumber;
            if (phone1.isChecked()) {
                phoneNumber = phone1.getText().toString();
            } else {
                phoneNumber = phone2.getText().toString();
            }
            NataPhoneUtil.placeAPhoneCall(activity, phoneNumber);
        });

        nataDialog.show();
    }

    /**
     * Looks the client up with the current contacts read permission flag. An unknown ID makes this
     * a no-op, so no dialog appears.
     */
    public static void handleCallClient(final Activity activity, final NataDB nataDB, long clientID) {
        Client client = nataDB.clientsGetByID(activity, NataPermissions.contactsIsReadPermitted(activity), clientID);
        if (client == null) {
            return;
        }

        ClientsActivity.openCallDialog(activity, client);
    }

    /**
     * Opens the messages screen without a CLIENT_ID extra, unlike handleMessagesHistory, which
     * passes the selected client.
     */
    public void onMessagesHistoryAllClick(View view) {
        Intent intent = new Intent(this, ClientsMessagesActivity.class);
        startActivity(intent);
    }

    private void handleMessagesHistory() {
        if (selectedClientID == 0) {
            return;
        }

        Intent intent = new Intent(this, ClientsMessagesActivity.class);
        Bundle bundle = new Bundle();
        bundle.putLong("CLIENT_ID", selectedClientID);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * When code 22 is granted, the call is retried for the client that is selected at that moment.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> permList) {
        if (requestCode == MY_PERMISSIONS_REQUEST_READ_CONTACTS) {
            handleCallClient(this, nataDB, selectedClientID);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> permList) {
    }
}

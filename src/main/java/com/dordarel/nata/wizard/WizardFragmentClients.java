/*
 * Lets the user build a list of clients during the wizard and writes them to the database only
 * when save is called. Clients enter clientList only through clientAdded, which fills in the name
 * and phones from the phone's contacts when it can, and leave it only through the adapter's
 * deleteSelected. The inner adapter reads the fragment's clientList directly, so every change to
 * that list is followed by a refresh of the adapter. A long press on a row opens a context menu
 * whose delete item comes back to onContextItemSelected. The list also survives configuration
 * changes through the saved instance state.
 */
package com.dordarel.nata.wizard;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.collect.Lists;
import com.dordarel.nata.R;
import com.dordarel.nata.clients.Client;
import com.dordarel.nata.clients.ClientsActivity;
import com.dordarel.nata.clients.ClientsAddEditDialog;
import com.dordarel.nata.common.NataLanguage;
import com.dordarel.nata.common.NataRecyclerView;
import com.dordarel.nata.common.NataRecyclerViewAdapter;
import com.dordarel.nata.db.NataDB;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

//
// Wizard pages
//////////////////////////////
public class WizardFragmentClients extends WizardFragmentBase {
    private final String TAG = "WizardFragmentClients";
    private NataRecyclerView clientsRecyclerView;
    private WizardClientsRecyclerViewAdapter recyclerViewAdapter;
    /**
     * The only store of the clients entered on this page: binding, item count, summary, deletion
     * and save all read this list, so replacing it (as the restore does) is seen by the adapter at
     * once.
     */
    private List<Client> clientList = Lists.newArrayList(); // Temp list holding the clients until save is clicked

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "In onCreateView");

        View view = inflater.inflate(R.layout.layout_wizard_fragment_clients, container, false);

        // Clients added before a configuration change come back from the saved state.
        if (savedInstanceState != null) {
            // Replaces the list with the one written by onSaveInstanceState under the same key;
            // Client must be Serializable for this round trip to work.
            clientList = (List<Client>) savedInstanceState.getSerializable("clientList");
        }

        // The adapter holds no copy of the data and reads clientList on each call, so it shows the
        // restored list without needing it passed in.
        recyclerViewAdapter = new WizardClientsRecyclerViewAdapter(view.getContext());
        clientsRecyclerView = (NataRecyclerView) view.findViewById(R.id.clientsRecyclerView);
        clientsRecyclerView.setAdapter(recyclerViewAdapter);

        return view;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Keep the clients not yet saved on orientation change
        savedInstanceState.putSerializable("clientList", Lists.newArrayList(clientList));
    }

    @Override
    public CharSequence getSummaryText(Context context) {
        // An empty page returns "" so the summary page leaves it out together with its separator.
        if (clientList.size() == 0)
            return "";

        // With clients "Ann Lee" and "Bo Ray" this yields "<br/>" + title + "<br/><b>Ann
        // Lee</b><br/><b>Bo Ray</b><br/>", an HTML fragment for the summary page.
        StringBuilder sb = new StringBuilder("<br/>" + getString(R.string.clients_screen_title) + "<br/>");
        for (Client client : clientList) {
            sb.append("<b>");
            sb.append(client.getFullName());
            sb.append("</b><br/>");
        }

        return sb.toString();
    }

    @Override
    public void save(Context context) {
        // One database helper is used for the whole list, and clients are added in list order;
        // nothing is written before save, so leaving the wizard earlier loses them.
        NataDB nataDB = new NataDB(context);
        for (Client client : clientList)
            nataDB.clientsAdd(context, client);
    }

    //////////////////////////////////////

    void onNewClientClick(Context context) {
        // Both permissions must be held before the add dialog opens; if either is missing, a
        // request is made instead and this method does not open the dialog itself.
        String[] perms = {Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS};

        if (EasyPermissions.hasPermissions(context, perms))
            startClientsAddEditDialog(context);
        else {
            // The request needs an Activity; with any other context the click does nothing.
            if (context instanceof Activity) {
                EasyPermissions.requestPermissions((Activity) context,
                        getString(R.string.activity_calendar_sync_need_access_message),
                        ClientsActivity.MY_PERMISSIONS_REQUEST_READ_CONTACTS, Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS);
            }
        }
    }

    void startClientsAddEditDialog(@NonNull Context context) {
        // The "Type" extra set to "Add" selects add mode in the dialog.
        Intent intent = new Intent(context, ClientsAddEditDialog.class);
        intent.putExtra("Type", "Add");

        // The dialog is started from the host activity, so its result is delivered to the
        // activity's onActivityResult and not to this fragment; if the fragment is detached
        // nothing is started.
        Activity activity = this.getActivity();
        if (activity != null)
            activity.startActivityForResult(intent, ClientsAddEditDialog.INTENT_REQUEST_ADD);
    }

    void clientAdded(@NonNull Context context, Client client) {
        // A contact ID above zero means the client was picked from the phone's contacts; the
        // contact is read only when READ_CONTACTS is also granted.
        int contactID = client.getContactsID();
        boolean bPermission = EasyPermissions.hasPermissions(context, Manifest.permission.READ_CONTACTS);

        // Read Contacts data. (Phone number)
        if ((contactID > 0) && bPermission) {
            NataDB.ClientContactData clientContactData = NataDB.getClientContactData(context, contactID);
            // When contact data is found, the full contact name goes into the first name and the
            // last name is cleared, and both phones are replaced; when it is null, the client
            // keeps the values it came with.
            if (clientContactData != null) {
                client.setFirstName(clientContactData.getName());
                client.setLastName(null);
                client.setPhone1(clientContactData.getPhone1());
                client.setPhone2(clientContactData.getPhone2());
            }
        }

        // The client is appended even when no contact data was read, so duplicates are not checked
        // here.
        clientList.add(client);
        recyclerViewAdapter.notifyDataSetChanged();
        // Setting the adapter again after notifyDataSetChanged makes the RecyclerView rebind all
        // rows from the updated list.
        clientsRecyclerView.setAdapter(recyclerViewAdapter);
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only the delete item is handled here; returning false for others lets other handlers
        // process them.
        switch (item.getItemId()) {
            case R.id.menu_delete:
                recyclerViewAdapter.deleteSelected();
                return true;

            default:
                return false;
        }
    }

    /////////////////////////////////////////////////////////////////////////
    // RECYCLER VIEW - Adapter
    /////////////////////////////////////////////////////////////////////////

    class WizardClientsRecyclerViewAdapter extends NataRecyclerViewAdapter<WizardDataObjectHolder> {

        /**
         * Kept as an inner (non-static) class so it can read the fragment's clientList.
         */
        WizardClientsRecyclerViewAdapter(Context context) {
            super(context);
        }

        // Create new views (invoked by the layout manager)
        @Override
        public WizardDataObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // inflate the item layout
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_clients_item, parent, false);

            // The holder gets the adapter's context, which it later needs to be an Activity to
            // inflate the long-press menu.
            return new WizardDataObjectHolder(context, view);
        }

        @Override
        public void onBindViewHolder(WizardDataObjectHolder holder, int position) {
            // Lets the base adapter do its own binding before the row's views are filled.
            super.onBindViewHolder(holder, position);

            final Client client = clientList.get(position);

            holder.nameTextView.setText(client.getFullName());

            // The phone text is set although the holder hides the phone views for this wizard.
            holder.phoneTextView.setText(client.getPhone());

            // The SMS label and the reminder language appear only for clients who allow SMS; a
            // null language hides the language view even then.
            if (client.isAllowSMS()) {
                holder.smsTextView.setVisibility(View.VISIBLE);
                holder.smsTextView.setText(R.string.sms);

                NataLanguage language = client.getAppointmentsReminderLanguageReal();
                if (language == null)
                    holder.languageTextView.setVisibility(View.GONE);
                else {
                    holder.languageTextView.setVisibility(View.VISIBLE);
                    holder.languageTextView.setText(language.getDisplay(context.getResources()));
                }
            }
            else {
                holder.smsTextView.setVisibility(View.GONE);
                holder.languageTextView.setVisibility(View.GONE);
            }

            // Each view that opens the context menu gets the displayed name as its tag, which
            // onCreateContextMenu uses as the menu header.
            String name = holder.nameTextView.getText().toString();
            holder.nameTextView.setTag(name);
            holder.phoneTextView.setTag(name);
            holder.smsTextView.setTag(name);
            holder.languageTextView.setTag(name);
        }

        @Override
        public int getItemCount() {
            return clientList.size();
        }

        void deleteSelected() {
            // A negative position means no row is selected, and then nothing is removed.
            int selectedPosition = this.getSelectedPosition();
            if (selectedPosition >= 0) {
                clientList.remove(selectedPosition);
                // The selection is cleared before refreshing, so a stale position cannot point at
                // a different client after the removal.
                setUnselected();
                notifyDataSetChanged();
            }
        }
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    static class WizardDataObjectHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        TextView nameTextView;
        TextView phoneTextView;
        ImageButton phoneImageButton;
        TextView smsTextView;
        TextView languageTextView;
        private Context context;

        WizardDataObjectHolder(@NonNull Context context, View view) {
            super(view);

            this.context = context;

            nameTextView = view.findViewById(R.id.nameTextView);
            phoneTextView = view.findViewById(R.id.phoneTextView);
            phoneImageButton = view.findViewById(R.id.phoneImageButton);

            smsTextView = view.findViewById(R.id.smsTextView);
            languageTextView = view.findViewById(R.id.languageTextView);


            // All four text views open the context menu on long press; the phone button is not
            // registered.
            nameTextView.setOnCreateContextMenuListener(this);
            phoneTextView.setOnCreateContextMenuListener(this);
            smsTextView.setOnCreateContextMenuListener(this);
            languageTextView.setOnCreateContextMenuListener(this);

            // Hide the phone views
            phoneTextView.setVisibility(View.GONE);
            phoneImageButton.setVisibility(View.GONE);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The menu is inflated from an Activity's MenuInflater, so another kind of context
            // leaves the menu empty.
            if (!(context instanceof Activity))
                return;

            MenuInflater inflater = ((Activity) context).getMenuInflater();
            inflater.inflate(R.menu.popup_menu_clients_long_press, menu);
            // Relies on the tag set in onBindViewHolder.
            menu.setHeaderTitle(view.getTag().toString());

            // Hide the edit, history and call items
            WizardFragmentBase.hideMenuItem(menu, R.id.menu_edit);
            WizardFragmentBase.hideMenuItem(menu, R.id.menu_clients_history);
            WizardFragmentBase.hideMenuItem(menu, R.id.menu_clients_call);
        }
    }
}

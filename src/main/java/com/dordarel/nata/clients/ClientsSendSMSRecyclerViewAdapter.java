/*
 * Supplies the client rows for the send-SMS list and records which clients are ticked in a static
 * map keyed by client ID, which outlives filter changes and adapter instances. refreshData reloads
 * and sorts SMS-allowed clients from the database whenever the filter changes or state is
 * restored. Rows read their tick from the map, and the holder's listener writes it back. Selection
 * queries count a map entry only if its client is in the current list, so clients hidden by the
 * filter are neither counted nor returned.
 */
package com.dordarel.nata.clients;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.collect.Lists;
import com.dordarel.nata.R;
import com.dordarel.nata.common.NataComponent;
import com.dordarel.nata.common.NataGeneralParams;
import com.dordarel.nata.common.NataPermissions;
import com.dordarel.nata.common.NataRecyclerViewAdapter;
import com.dordarel.nata.db.NataDB;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

class ClientsSendSMSRecyclerViewAdapter extends
        NataRecyclerViewAdapter<ClientsSendSMSRecyclerViewAdapter.DataObjectHolder> {
    static final String BUNDLE_FILTER_LANGUAGE_KEY = "FILTER_LANGUAGE";
    private static final String BUNDLE_CLIENTS_SELECTED_DATA_HASH_KEY = "CLIENTS_SELECTED_DATA";

    /**
     * Static and never cleared here, so ticks carry across activity recreation in the same
     * process, and across filter changes, until a row or a select-all call overwrites them.
     */
    private static HashMap<Long, ClientsData> clientsSelectedDataHash = new HashMap<>();

    private String filterLanguage = null;
    private List<Client> clientsList;

    private final NataDB nataDB;
    private final ClientsSendSMSActivity activity;
    private final CheckBox selectAllCheckBox;
    private final CheckBox unSelectAllCheckBox;
    /**
     * nameMark follows the app's RTL setting, while phoneMark always uses getRTLMark(false); each
     * is prefixed to its text in onBindViewHolder.
     */
    private final String nameMark;
    private final String phoneMark;


    ClientsSendSMSRecyclerViewAdapter(
            final ClientsSendSMSActivity activity,
            final NataDB nataDB,
            final CheckBox selectAllCheckBox,
            final CheckBox unSelectAllCheckBox
    ) {
        super(activity);

        this.nataDB = nataDB;
        this.activity = activity;
        this.selectAllCheckBox = selectAllCheckBox;
        this.unSelectAllCheckBox = unSelectAllCheckBox;
        this.nameMark = NataComponent.getRTLMark(
                NataGeneralParams.getInstance(activity).isRTL()
        );
        this.phoneMark = NataComponent.getRTLMark(false);

        // Loads the list at once so getItemCount and makeTotalSelection work before any filter is
        // set.
        refreshData(activity);
    }

    void setFilterLanguage(final Context context, final String newFilterLanguage) {
        this.filterLanguage = newFilterLanguage;
        refreshData(context);
    }

    void onSaveInstanceState(final Bundle outState) {
        outState.putSerializable(BUNDLE_CLIENTS_SELECTED_DATA_HASH_KEY, clientsSelectedDataHash);
        outState.putString(BUNDLE_FILTER_LANGUAGE_KEY, this.filterLanguage);
    }

    void onRestoreInstanceState(final Bundle savedInstanceState) {
        final Object clientsSelectedDataHashObject = savedInstanceState.getSerializable(BUNDLE_CLIENTS_SELECTED_DATA_HASH_KEY);
        // A missing or differently typed value fails instanceof, and the current static map is
        // kept.
        if (clientsSelectedDataHashObject instanceof HashMap) {
            clientsSelectedDataHash = (HashMap<Long, ClientsData>) clientsSelectedDataHashObject;
        }
        this.filterLanguage = savedInstanceState.getString(BUNDLE_FILTER_LANGUAGE_KEY);
        refreshData(context);
    }

    private void refreshData(final Context context) {
        this.clientsList = getClients(context);
        this.notifyDataSetChanged();
    }

    private List<Client> getClients(final Context context) {
        // Names are filled from contacts only when contact-read permission is granted.
        final boolean allowContactNameInitialize = NataPermissions.contactsIsReadPermitted(context);
        final List<Client> allowSMSClients = this.nataDB.clientsGetAllowSMS(context, allowContactNameInitialize, this.filterLanguage);
        // Sorted by Client's natural ordering, so row positions stay stable between reloads with
        // the same data.
        Collections.sort(allowSMSClients);
        return allowSMSClients;
    }

    @Override
    public ClientsSendSMSRecyclerViewAdapter.DataObjectHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_clients_send_sms_item, parent, false);
        return new ClientsSendSMSRecyclerViewAdapter.DataObjectHolder(view);
    }

    @Override
    public void onBindViewHolder(final ClientsSendSMSRecyclerViewAdapter.DataObjectHolder holder, final int position) {
        super.onBindViewHolder(holder, position);

        final Client client = this.clientsList.get(position);
        final String name = this.nameMark + client.getFullName();
        // The separator holds a newline plus the mark, so each phone number starts on its own line
        // with phoneMark.
        final String phone = this.phoneMark + client.getPhone("\n" + this.phoneMark);

        final String nameLine;
        // Only a client linked to a contact whose contact data is gone gets the missing-contact
        // label, with the name in parentheses.
        if (client.hasContactID() && !client.isContactDataExists()) {
            nameLine = this.activity.getResources().getString(R.string.clients_missing_contact) + " (" + name + ")";
        } else {
            nameLine = name;
        }
        final ClientsData clientsData = clientsSelectedDataHash.get(client.getID());
        // A client with no map entry shows unticked.
        final boolean clientToSendSelected = null != clientsData ? clientsData.isSelected() : false;

        // holder.client must be set before setChecked, because setChecked can fire
        // onCheckedChanged, which writes to the map under holder.client; setting it afterwards
        // would store this tick under the previously bound client.
        holder.client = client;
        holder.toSendCheckBox.setChecked(clientToSendSelected);
        holder.nameTextView.setText(nameLine);
        holder.phoneTextView.setText(phone);
    }

    @Override
    public int getItemCount() {
        return (null == this.clientsList) ? 0 : this.clientsList.size();
    }

    void makeTotalSelection(final boolean selected) {
        for (final Client client : this.clientsList) {
            final ClientsData data = clientsSelectedDataHash.get(client.getID());
            if (null == data) {
                // Creates entries for clients never touched, so a later getClientsSelectedDataList
                // sees them without the rows having been bound.
                clientsSelectedDataHash.put(client.getID(), new ClientsData(client, selected));
            } else {
                data.setSelected(selected);
            }
        }
        this.notifyDataSetChanged();
    }

    /**
     * Each map entry is checked against the whole current list, which costs map size times list
     * size.
     */
    Collection<ClientsData> getClientsSelectedDataList() {
        final List<ClientsData> clientsData = Lists.newArrayList();
        for (final ClientsData data : clientsSelectedDataHash.values()) {
            if (isClientSelected(data)) {
                clientsData.add(data);
            }
        }
        return clientsData;
    }

    private boolean isClientExists(final Client client) {
        for (final Client listClient : this.clientsList) {
            // Matches by ID rather than by object, because map entries may hold Client objects
            // from an earlier load.
            if (listClient.getID() == client.getID()) {
                return true;
            }
        }
        return false;
    }

    private boolean isClientSelected(final ClientsData clientsData) {
        final boolean clientExists = isClientExists(clientsData.getClient());
        return clientsData.isSelected() && clientExists;
    }

    boolean hasSelected() {
        for (final ClientsData clientsData : clientsSelectedDataHash.values()) {
            if (isClientSelected(clientsData)) {
                return true;
            }
        }
        return false;
    }

    String getFilterLanguage() {
        return this.filterLanguage;
    }

    class DataObjectHolder extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener {
        Client client = null;
        CheckBox toSendCheckBox;
        TextView nameTextView;
        TextView phoneTextView;

        DataObjectHolder(@NonNull final View itemView) {
            super(itemView);

            this.toSendCheckBox = itemView.findViewById(R.id.toSendCheckBox);
            this.nameTextView = itemView.findViewById(R.id.nameTextView);
            this.phoneTextView = itemView.findViewById(R.id.phoneTextView);

            this.toSendCheckBox.setOnCheckedChangeListener(this);
        }

        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
            // Null until the first bind, so checkbox events that arrive before a client is bound
            // change nothing.
            if (null != this.client) {
                // Replaces the entry with a new ClientsData rather than updating the old one.
                clientsSelectedDataHash.put(
                        this.client.getID(),
                        new ClientsData(this.client, isChecked)
                );

                // Ticking a row means not all rows are unticked, and unticking one means not all
                // are ticked, so the matching header box is cleared.
                if (isChecked) {
                    unSelectAllCheckBox.setChecked(false);
                } else {
                    selectAllCheckBox.setChecked(false);
                }
            }
        }
    }

    /**
     * Serializable so the whole selection map can be put into the activity's Bundle in
     * onSaveInstanceState.
     */
    static class ClientsData implements Serializable {
        private final Client client;
        private boolean selected;

        ClientsData(final Client client, final boolean selected) {
            this.client = client;
            this.selected = selected;
        }

        public Client getClient() {
            return client;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(final boolean selected) {
            this.selected = selected;
        }
    }
}

/*
 * Backs the client list with two lists: every client loaded from NataDB and sorted, and a filtered
 * copy whose positions the RecyclerView uses. refreshData reloads both and clears the selection;
 * filter rebuilds the copy from the full list by a name or phone substring. onBindViewHolder
 * builds each row with direction marks, highlights the current filter text, and sets the call
 * button and the SMS and language labels. The view holder adds a long-press menu titled with the
 * row's displayed name.
 */
package com.dordarel.nata.clients;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dordarel.nata.R;
import com.dordarel.nata.common.NataComponent;
import com.dordarel.nata.common.NataGeneralParams;
import com.dordarel.nata.common.NataLanguage;
import com.dordarel.nata.common.NataPermissions;
import com.dordarel.nata.common.NataRecyclerViewAdapter;
import com.dordarel.nata.db.NataDB;
import com.dordarel.nata.settings.NataPhoneUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class ClientsRecyclerViewAdapter extends NataRecyclerViewAdapter<ClientsRecyclerViewAdapter.DataObjectHolder> {
    private final String nameMark;
    /**
     * Phones always get the non-RTL mark so digits keep left-to-right order, while names follow
     * the app's RTL setting.
     */
    private final String phoneMark;
    private NataDB nataDB;
    private ClientsActivity activity;
    /**
     * Positions passed to bind and getClientAtIndex index this list; filter never changes
     * originalClientsList.
     */
    private List<Client> filteredClientsList;
    private List<Client> originalClientsList;
    /**
     * Kept so every bind highlights the current search text.
     */
    private String filterString;

    //Device has phone and SIM ready
    private boolean isPhoneAvailable;

    private static boolean getIsPhoneAvailable(Context context) {
        return NataPhoneUtil.hasTelephony(context) && NataPhoneUtil.isSIMReady(context);
    }

    ClientsRecyclerViewAdapter(ClientsActivity activity, NataDB nataDB) {
        super(activity);

        this.nataDB = nataDB;
        this.activity = activity;
        this.filterString = "";

        this.nameMark = NataComponent.getRTLMark(NataGeneralParams.getInstance(activity).isRTL());
        this.phoneMark = NataComponent.getRTLMark(false);

        isPhoneAvailable = ClientsRecyclerViewAdapter.getIsPhoneAvailable(activity);

        // Only logs the screen density bucket.
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        switch (metrics.densityDpi) {
            default:
                System.out.println("Density DPI: Unknown (" + metrics.densityDpi + ")");
                break;
            case DisplayMetrics.DENSITY_LOW:
                System.out.println("Density DPI: ldpi");
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                System.out.println("Density DPI: mdpi");
                break;
            case DisplayMetrics.DENSITY_HIGH:
                System.out.println("Density DPI: hdpi");
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                System.out.println("Density DPI: xhdpi");
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                System.out.println("Density DPI: xxhdpi");
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                System.out.println("Density DPI: xxxhdpi");
                break;
        }

        refreshData(activity);
    }

    /**
     * The filtered list is reset to every client while filterString keeps its value, so the list
     * shows everything until filter is called again.
     */
    void refreshData(Context ctx) {
        originalClientsList = getClients(ctx);
        filteredClientsList = new ArrayList<>(originalClientsList);

        setUnselected();
        notifyDataSetChanged();
    }

    private List<Client> getClients(Context ctx) {
        // Whether contacts can be read is passed on so the database can fill linked clients' data.
        List<Client> ret = nataDB.clientsGetAll(ctx, NataPermissions.contactsIsReadPermitted(ctx));
        Collections.sort(ret);
        return ret;
    }

    @Override
    public DataObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_clients_item, parent, false);
        return new DataObjectHolder(activity, view);
    }

    @Override
    public void onBindViewHolder(DataObjectHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        Client client = filteredClientsList.get(position);
        String clientName = this.nameMark + client.getFullName();

        // A client with several phones shows them on separate lines, each with its own direction
        // mark.
        String clientPhone = this.phoneMark + client.getPhone("\n" + this.phoneMark);

        // A linked client whose contact record is missing gets the missing label in front and the
        // name in parentheses.
        if (client.hasContactID() && !client.isContactDataExists()) {
            String missingDataStr = activity.getResources().getString(R.string.clients_missing_contact);
            clientName = missingDataStr + " (" + clientName + ")";
        }

        setColoredText(holder.nameTextView, clientName, this.filterString);
        setColoredText(holder.phoneTextView, clientPhone, this.filterString);

        // Each label's tag holds the displayed name, later used as the context menu header.
        String clientNameString = holder.nameTextView.getText().toString();
        holder.nameTextView.setTag(clientNameString);
        holder.phoneTextView.setTag(clientNameString);
        holder.smsTextView.setTag(clientNameString);
        holder.languageTextView.setTag(clientNameString);

        // Holders are recycled, so every branch sets the button state explicitly. It is enabled
        // only with telephony, a ready SIM, and a non-blank phone.
        if (!isPhoneAvailable) {
            enableIconButton(holder.phoneImageButton, false);
        } else {
            if (!client.getPhone().trim().isEmpty()) {
                enableIconButton(holder.phoneImageButton, true);
                holder.phoneImageButton.setOnClickListener(e -> ClientsActivity.openCallDialog(activity, client));
            } else {
                enableIconButton(holder.phoneImageButton, false);
            }
        }

        if (!client.isAllowSMS()) {
            holder.smsTextView.setVisibility(View.GONE);
            holder.languageTextView.setVisibility(View.GONE);
        } else {
            holder.smsTextView.setVisibility(View.VISIBLE);
            holder.smsTextView.setText(R.string.sms);

            NataLanguage appointmentsReminderLanguage = client.getAppointmentsReminderLanguageReal();
            if (appointmentsReminderLanguage == null) {
                holder.languageTextView.setVisibility(View.GONE);
            } else {
                holder.languageTextView.setVisibility(View.VISIBLE);
                holder.languageTextView.setText(
                        appointmentsReminderLanguage.getDisplay(activity.getResources()));
            }
        }
    }

    private void enableIconButton(ImageButton button, boolean isEnable) {
        button.setEnabled(isEnable);
        // Disabled icons are drawn at alpha 255 / 4 = 63, about a quarter opacity.
        button.setImageAlpha(isEnable ? 255 : 255 / 4);
    }

    @Override
    public int getItemCount() {
        return filteredClientsList.size();
    }

    /**
     * Out-of-range indexes give null instead of throwing.
     */
    Client getClientAtIndex(int index) {
        if (index < 0 || index >= filteredClientsList.size()) {
            return null;
        }
        return filteredClientsList.get(index);
    }

    /**
     * Case-insensitive substring match on the full name or the phone string; empty text restores
     * the whole list. Example: "ann" matches a client named "Joanna".
     */
    void filter(String text) {
        filterString = text;

        filteredClientsList.clear();
        if (text.isEmpty()) {
            filteredClientsList.addAll(originalClientsList);
        } else {
            text = text.toLowerCase();
            for (Client c : originalClientsList) {
                String firstName = c.getFullName().toLowerCase();
                String phone = c.getPhone().toLowerCase();

                // here we are looking for name or phone number match
                if (firstName.contains(text) || phone.contains(text)) {
                    filteredClientsList.add(c);
                }
            }
        }

        notifyDataSetChanged();
    }

    static class DataObjectHolder extends RecyclerView.ViewHolder
            implements View.OnCreateContextMenuListener {
        TextView nameTextView;
        TextView phoneTextView;
        ImageButton phoneImageButton;
        TextView smsTextView;
        TextView languageTextView;
        private ClientsActivity activity;

        DataObjectHolder(ClientsActivity activity, View itemView) {
            super(itemView);

            this.activity = activity;

            this.nameTextView = itemView.findViewById(R.id.nameTextView);
            this.phoneTextView = itemView.findViewById(R.id.phoneTextView);
            this.phoneImageButton = itemView.findViewById(R.id.phoneImageButton);
            this.smsTextView = itemView.findViewById(R.id.smsTextView);
            this.languageTextView = itemView.findViewById(R.id.languageTextView);

            nameTextView.setOnCreateContextMenuListener(this);
            phoneTextView.setOnCreateContextMenuListener(this);
            smsTextView.setOnCreateContextMenuListener(this);
            languageTextView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            MenuInflater inflater = activity.getMenuInflater();
            inflater.inflate(R.menu.popup_menu_clients_long_press, menu);
            menu.setHeaderTitle(v.getTag().toString());
            boolean isEnable = getIsPhoneAvailable(activity);
            if (!isEnable) {
                MenuItem item = menu.findItem(R.id.menu_clients_call);
                item.setVisible(false);
            }
        }
    }
}

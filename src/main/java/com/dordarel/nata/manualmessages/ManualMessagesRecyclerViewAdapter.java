/*
 * Binds each ManualMessageContent to a row holding the display text plus SMS and WhatsApp buttons.
 * A button press opens an external app with the number and body prefilled. The row's "sent" label
 * is then shown, and a ClientMessage is recorded through ClientMessageDb with the matching manual
 * type. The list is the same instance the activity holds. Each bind creates a NataDB that both
 * click listeners capture.
 */
package com.dordarel.nata.manualmessages;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.dordarel.nata.R;
import com.dordarel.nata.analytics.NataAnalytics;
import com.dordarel.nata.clientsmessages.ClientMessage;
import com.dordarel.nata.clientsmessages.ClientMessageDb;
import com.dordarel.nata.clientsmessages.ClientMessageType;
import com.dordarel.nata.common.NataGeneralUtil;
import com.dordarel.nata.common.NataNetworkUtils;
import com.dordarel.nata.common.NataRecyclerViewAdapter;
import com.dordarel.nata.db.NataDB;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class ManualMessagesRecyclerViewAdapter extends NataRecyclerViewAdapter<ManualMessagesRecyclerViewAdapter.DataObjectHolder> {

    private static final String TAG = "ManualReminder";

    /**
     * Not copied, so getItemCount and onBindViewHolder follow whatever the activity passed in.
     */
    private final List<ManualMessageContent> manualMessageContentList;

    ManualMessagesRecyclerViewAdapter(Context context, List<ManualMessageContent> manualMessageContentList) {
        super(context);
        this.manualMessageContentList = manualMessageContentList;
    }

    @NonNull
    @Override
    public ManualMessagesRecyclerViewAdapter.DataObjectHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_manual_reminder_child_item, parent, false);
        return new DataObjectHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return manualMessageContentList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull DataObjectHolder holder, int position) {
        // Content edit row.
        ManualMessageContent oneManualMessageContent = manualMessageContentList.get(position);
        holder.clientNameTextView.setText(oneManualMessageContent.getDisplay());
        // Only rows flagged RTL have their text direction set.
        if (oneManualMessageContent.isRTL())
            holder.clientNameTextView.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);

        NataDB nataDB = new NataDB(context);

        // Manage SMS button and layout.
        holder.smsSentTextView.setVisibility(View.INVISIBLE);
        // The "sent" label was just made INVISIBLE, so a reused holder starts hidden while keeping
        // its layout space. The listener is replaced on every bind, so it always refers to this
        // position's message.
        holder.smsButton.setOnClickListener(view -> {
            Log.i(TAG, "SMS Pressed: " + oneManualMessageContent.getPhoneNumber() + "\n" + oneManualMessageContent.getContent());
            Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
            // The smsto: URI carries the number, and the sms_body extra carries the prefilled text
            // for the messaging app.
            sendIntent.setData(Uri.parse("smsto:" + oneManualMessageContent.getPhoneNumber()));
            sendIntent.putExtra("sms_body", oneManualMessageContent.getContent());
            // If no installed app can handle the intent, the method returns without launching,
            // showing the label or recording anything.
            if (sendIntent.resolveActivity(context.getPackageManager()) == null) {
                Log.e(TAG, "Activity for Send SMS NOT Found, Skipping ...");
                return;
            }
            context.startActivity(sendIntent);
            NataAnalytics.sendEvent(context, "BroadcastReceiver", "Send SMS to Single Client");
            holder.smsSentTextView.setVisibility(View.VISIBLE);
            // The record is written when the SMS app is launched; nothing here confirms the user
            // actually sent it.
            ClientMessageDb.add(nataDB, new ClientMessage(oneManualMessageContent.getClientId(), ClientMessageType.SMS_MESSAGE_MANUAL, oneManualMessageContent.getContent()));
        });

        // Manage WhatsApp button and layout.
        if (!NataGeneralUtil.isWhatsAppInstalled(context)) {
            // Without WhatsApp, GONE removes the button and its label from the row layout
            // entirely.
            holder.whatsAppButton.setVisibility(View.GONE);
            holder.whatsAppSentTextView.setVisibility(View.GONE);
        } else {
            holder.whatsAppSentTextView.setVisibility(View.INVISIBLE);
            holder.whatsAppButton.setOnClickListener(view -> {
                Log.i(TAG, "WhatsApp Pressed: " + oneManualMessageContent.getPhoneNumber() + "\n" + oneManualMessageContent.getContent());

                // libphonenumber parses the stored number using the device country code
                // (upper-cased) as the default region. It then formats the result in international
                // form, e.g. region "US" with "6502530000" gives "+1 650-253-0000".
                PhoneNumberUtil instance = PhoneNumberUtil.getInstance();
                try {
                    String countryCode = NataNetworkUtils.getCountryCode(context);
                    // Without a country code the number cannot be parsed, so nothing is opened.
                    if (countryCode.isEmpty()) {
                        Log.e(TAG, "countryCode Not Found, Skipping ...");
                        return;
                    }
                    // The body is URL-encoded as UTF-8 so newlines, spaces and non-Latin text
                    // survive in the query string.
                    Uri uri = Uri.parse("http://api.whatsapp.com/send?phone="
                            + instance.format(instance.parse(oneManualMessageContent.getPhoneNumber(), countryCode.toUpperCase()), PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL) + "&text="
                            + URLEncoder.encode(oneManualMessageContent.getContent(), "UTF-8"));
                    Intent sendIntent2 = new Intent(Intent.ACTION_VIEW, uri);
                    // Restricting the package sends the link to the WhatsApp app rather than a
                    // browser.
                    sendIntent2.setPackage("com.whatsapp");
                    context.startActivity(sendIntent2);
                    NataAnalytics.sendEvent(context, "BroadcastReceiver", "Send WhatsApp to Single Client");
                    holder.whatsAppSentTextView.setVisibility(View.VISIBLE);
                    ClientMessageDb.add(nataDB, new ClientMessage(oneManualMessageContent.getClientId(), ClientMessageType.WHATSAPP_MESSAGE_MANUAL, oneManualMessageContent.getContent()));
                } catch (UnsupportedEncodingException | NumberParseException e) {
                    Log.e(TAG, "Activity for Send SMS NOT Found, Skipping ...");
                }
            });
        }
    }

    /**
     * Caches the row's child views, looked up once by ID from layout_manual_reminder_child_item.
     */
    static class DataObjectHolder extends RecyclerView.ViewHolder {

        TextView clientNameTextView;
        TextView treatmentsTextView;
        Button smsButton;
        Button whatsAppButton;
        TextView smsSentTextView;
        TextView whatsAppSentTextView;

        DataObjectHolder(View itemView) {
            super(itemView);

            clientNameTextView = itemView.findViewById(R.id.clientNameTextView);
            treatmentsTextView = itemView.findViewById(R.id.treatmentsTextView);

            smsButton = itemView.findViewById(R.id.smsButton);
            smsSentTextView = itemView.findViewById(R.id.smsSentTextView);
            whatsAppButton = itemView.findViewById(R.id.whatsAppButton);
            whatsAppSentTextView = itemView.findViewById(R.id.whatsAppSentTextView);
        }
    }

}

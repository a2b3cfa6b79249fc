/*
 * Feeds stored client messages into a RecyclerView. The list is loaded once, in the constructor,
 * from ClientMessageDb using a new NataDB built from the context. It holds either one client's
 * messages or everyone's, and the adapter never reloads it afterwards. Each row shows the client's
 * full name, the message text, a date-and-time string and a label for the message type.
 */
package com.dordarel.nata.clientsmessages;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dordarel.nata.R;
import com.dordarel.nata.common.NataGeneralParams;
import com.dordarel.nata.common.NataRecyclerViewAdapter;
import com.dordarel.nata.db.NataDB;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class ClientsMessagesRecyclerViewAdapter extends NataRecyclerViewAdapter<ClientsMessagesRecyclerViewAdapter.DataObjectHolder> {
 
    /**
     * Fixed at construction; getItemCount and onBindViewHolder both index into it.
     */
    private List<ClientMessage> clientMessagesList;
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat;
    
	ClientsMessagesRecyclerViewAdapter(Context context, long clientId) {
		this(context, ClientMessageDb.getClientMessageList(context, new NataDB(context), clientId));
	}

    ClientsMessagesRecyclerViewAdapter(Context context) {
        this(context, ClientMessageDb.getAllMessageList(context, new NataDB(context)));
    }

    private ClientsMessagesRecyclerViewAdapter(Context context, List<ClientMessage> clientMessagesList) {
        super(context);
		this.clientMessagesList = clientMessagesList;
        // The date part uses the format from NataGeneralParams, and the time part is 24-hour HH:mm
        // in the default locale. onBindViewHolder joins them with a space, for example the
        // formatted date followed by "14:05".
        dateFormat = NataGeneralParams.getSimpleDateFormat(context);
        timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    }

    static class DataObjectHolder extends RecyclerView.ViewHolder{
        TextView clientNameTextView;
        TextView messageContentTextView;
        TextView messageTimeTextView;
        TextView typeTextView;

        DataObjectHolder(View itemView) {
        	super(itemView);

            clientNameTextView = itemView.findViewById(R.id.clientNameTextView);
            messageContentTextView = itemView.findViewById(R.id.messageContentTextView);
        	messageTimeTextView = itemView.findViewById(R.id.messageTimeTextView);
            typeTextView = itemView.findViewById(R.id.typeTextView);
        }
    }
    

    @Override
    public void onBindViewHolder(DataObjectHolder holder, int position) {
        ClientMessage clientMessage = clientMessagesList.get(position);
        if (clientMessage != null) {
            long ts = clientMessage.getTime();
            String time = dateFormat.format(ts) + " " + timeFormat.format(ts);
            // getClient is not null here because both ClientMessageDb readers only build messages
            // whose Client was found.
            holder.clientNameTextView.setText(clientMessage.getClient().getFullName());
            holder.messageContentTextView.setText(clientMessage.getText());
            holder.messageTimeTextView.setText(time);
            holder.typeTextView.setText(getTypeString(clientMessage.getType()));
        }
    }

    /**
     * type comes from ClientMessageType.parse, which never returns null, so the switch does not
     * receive null. UNKNOWN and any value not listed give an empty label.
     */
    private String getTypeString(ClientMessageType type) {
         switch (type) {
             case SMS_MESSAGE_AUTO:
                 return "SMS Auto";
             case SMS_MESSAGE_MANUAL:
                 return "SMS Manual";
             case WHATSAPP_MESSAGE_AUTO:
                 return "Whatsapp Auto";
             case WHATSAPP_MESSAGE_MANUAL:
                 return "Whatsapp Manual";
             case UNKNOWN:
             default:
                 return "";
         }
    }

    @Override
    public DataObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Inflates with attachToRoot false because the RecyclerView attaches the item view itself.
		return new  DataObjectHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_clients_messages_history_item, parent,false));
    }
    
    @Override
    public int getItemCount() {
		return clientMessagesList.size();
    }

}

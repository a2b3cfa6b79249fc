/*
 * Checks the client messages history screen against messages written straight to the database
 * through ClientMessageDb. The helpers store SMS-allowed clients and their messages in a NataDB,
 * and rows() reads every history row back as one "name type: text" line. The tests open the
 * history of one client from its context menu and of all clients from the clients screen's menu.
 * They then compare the rows in newest-first order, the 30-message cap per client and the absence
 * of a deleted client's messages.
 */
package com.dordarel.nata.clientsmessages;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.dordarel.nata.AppHost;
import com.dordarel.nata.R;
import com.dordarel.nata.Ui;
import com.dordarel.nata.clients.Client;
import com.dordarel.nata.db.NataDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClientsMessagesActivityTest {

    /**
     * Every client gets the same phone number and SMS permission; only the first name differs.
     */
    private static Client client(NataDB db, String name) {
        Client client = new Client.Builder().firstName(name).phone1("0501112222").allowSMS(true).build();
        db.clientsAdd(AppHost.context(), client);
        return client;
    }

    private static void message(NataDB db, Client client, ClientMessageType type, String text) {
        ClientMessageDb.add(db, new ClientMessage(client.getID(), type, text));
    }

    /** The history screen's rows as "client type: text". */
    private static String rows(Activity history) {
        RecyclerView list = history.findViewById(R.id.clients_messages_history_recycler_view);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Scrolling first makes RecyclerView lay out a view for position i, since it only
            // holds views for rows near the visible area.
            list.scrollToPosition(i);
            android.view.View row = Ui.row(list, i);
            rows.append(Ui.text(row, R.id.clientNameTextView)).append(' ').append(Ui.text(row, R.id.typeTextView))
                    .append(": ").append(Ui.text(row, R.id.messageContentTextView)).append('\n');
        }
        return rows.toString();
    }

    @Test
    public void historyOfOneClientAndOfAll() throws Exception {
        NataDB db = new NataDB(AppHost.context());
        Client anna = client(db, "Anna");
        Client bella = client(db, "Bella");
        message(db, anna, ClientMessageType.SMS_MESSAGE_AUTO, "Reminder");
        // The short pauses keep the three messages from being stored within one millisecond; the
        // expected rows put the latest-added message first.
        Thread.sleep(2);
        message(db, bella, ClientMessageType.WHATSAPP_MESSAGE_MANUAL, "Happy birthday");
        Thread.sleep(2);
        message(db, anna, ClientMessageType.SMS_MESSAGE_MANUAL, "See you");

        Activity clients = Ui.open(R.id.navigation_clients);
        RecyclerView list = clients.findViewById(R.id.clients_recycler_view);
        Ui.tap(list, 0);
        // Row 0 is the first client added; its context menu's messages-history item opens that
        // client's history alone.
        Ui.contextMenu(Ui.row(list, 0).findViewById(R.id.nameTextView), R.id.menu_messages_history);
        assertEquals("Anna SMS Manual: See you\nAnna SMS Auto: Reminder\n", rows(AppHost.next(clients)));

        // The clients screen's item titled messages_history_title opens the history of every
        // client, so both clients' messages interleave.
        Ui.click(clients, R.string.messages_history_title);
        assertEquals("Anna SMS Manual: See you\nBella Whatsapp Manual: Happy birthday\nAnna SMS Auto: Reminder\n",
                rows(AppHost.next(clients)));
    }

    @Test
    public void keepsThirtyPerClientAndDropsDeletedClients() throws Exception {
        NataDB db = new NataDB(AppHost.context());
        Client anna = client(db, "Anna");
        Client bella = client(db, "Bella");
        // 31 messages for one client, one more than the history keeps.
        for (int i = 1; i <= 31; i++) {
            message(db, anna, ClientMessageType.SMS_MESSAGE_MANUAL, "m" + i);
        }
        message(db, bella, ClientMessageType.SMS_MESSAGE_MANUAL, "gone");
        db.clientsDeleteByID(AppHost.context(), bella.getID());

        Activity clients = Ui.open(R.id.navigation_clients);
        Ui.click(clients, R.string.messages_history_title);
        String all = rows(AppHost.next(clients));
        assertEquals(30, all.split("\n").length);
        // The trailing newline keeps ": m1\n" from matching m10 to m19 or m31, so only the oldest
        // message, which must be dropped, is looked for.
        assertEquals(-1, all.indexOf(": m1\n"));
        assertEquals(-1, all.indexOf("gone"));
    }
}

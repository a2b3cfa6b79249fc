/*
 * Checks the bulk-SMS screen reached from the clients screen: which clients it lists, what the
 * send button refuses, and how the language filter narrows the list. @Before stores four clients
 * with different SMS permissions, languages and phones, then opens the screen. Rows are ticked in
 * that list, a text is typed, and sending opens the manual-messages screen, whose rows sentTo
 * reads back. Ticked rows live in a static map, so setup replaces it before each test.
 */
package com.dordarel.nata.clients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.dordarel.nata.AppHost;
import com.dordarel.nata.R;
import com.dordarel.nata.Ui;
import com.dordarel.nata.common.NataLanguage;
import com.dordarel.nata.common.NataLanguageSpinner;
import com.dordarel.nata.db.NataDB;
import com.dordarel.nata.manualmessages.ManualMessagesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ClientsSendSMSActivityTest {
    private Activity sms;
    private RecyclerView list;

    @Before
    public void openBulkSms() throws Exception {
        // A fresh process: the choice kept in a static map starts empty.
        ReflectionHelpers.setStaticField(ClientsSendSMSRecyclerViewAdapter.class, "clientsSelectedDataHash", new HashMap<>());
        NataDB db = new NataDB(AppHost.context());
        String[][] clients = {{"Anna", "0501112222", "EN"}, {"Bella", "0523334444", "HEB"}, {"Chen", "0547778888", null}, {"Dina", "", "EN"}};
        for (String[] c : clients) {
            // A null language also means SMS is not allowed, so Chen cannot receive SMS. Dina has
            // an empty phone number.
            db.clientsAdd(AppHost.context(), new Client.Builder().firstName(c[0]).phone1(c[1]).allowSMS(c[2] != null)
                    .appointmentsReminderLanguage(c[2] == null ? null : NataLanguage.parseByValue(c[2])).build());
        }
        Activity clientsScreen = Ui.open(R.id.navigation_clients);
        Ui.click(clientsScreen, R.string.sms);
        sms = AppHost.next(clientsScreen);
        list = sms.findViewById(R.id.send_sms_clients_recycler_view);
    }

    private String shown() {
        ShadowLooper.idleMainLooper();
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            // The first character of each row's name text is dropped before the names are joined
            // with spaces.
            names.append(Ui.text(list.getChildAt(i), R.id.nameTextView).substring(1)).append(' ');
        }
        return names.toString().trim();
    }

    private void check(int row) {
        Ui.row(list, row).findViewById(R.id.toSendCheckBox).performClick();
    }

    /** The manual-messages screen's rows. */
    private static String sentTo(Activity manual) {
        RecyclerView rows = manual.findViewById(R.id.manual_messages_sender_nata_recycler_view);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            names.append(Ui.text(rows.getChildAt(i), R.id.clientNameTextView)).append(' ');
        }
        return names.toString().trim();
    }

    @Test
    public void bulkSmsReachesManualMessages() {
        // Chen, who may not receive SMS, is not listed. Dina is listed even though she has no
        // phone number.
        assertEquals("Anna Bella Dina", shown());
        check(0);
        check(1);
        ((EditText) sms.findViewById(R.id.clients_send_sms_text_edit_text)).setText("Closed on Friday");
        Ui.click(sms, R.string.clients_send_sms_button);
        Activity manual = AppHost.next(sms);
        assertEquals(ManualMessagesActivity.class, manual.getClass());
        // Only the two ticked clients arrive, in list order.
        assertEquals("Anna Bella", sentTo(manual));
    }

    @Test
    public void sendChecksAndLanguageFilter() {
        Ui.click(sms, R.string.clients_send_sms_button);
        assertEquals(sms.getString(R.string.clients_send_sms_text_cannot_be_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) sms.findViewById(R.id.clients_send_sms_text_edit_text)).setText("Hi");
        Ui.click(sms, R.string.clients_send_sms_button);
        assertEquals(sms.getString(R.string.clients_send_sms_no_clients_selected), ShadowToast.getTextOfLatestToast());
        // A refused send starts no activity.
        assertNull(AppHost.next(sms));

        sms.findViewById(R.id.select_all_checkbox).performClick();
        Ui.click(sms, R.string.filter);
        Dialog filter = ShadowDialog.getLatestDialog();
        NataLanguageSpinner languages = filter.findViewById(R.id.language_spinner);
        assertEquals(3, languages.getCount()); // not selected, English, Hebrew
        languages.selectLanguage(NataLanguage.ENGLISH);
        filter.findViewById(R.id.dialogButtonOK).performClick();
        // English keeps Anna and Dina. Bella, whose language is Hebrew, is hidden, and Chen is
        // still absent.
        assertEquals("Anna Dina", shown());
        Ui.click(sms, R.string.clients_send_sms_button);
        // Only Anna arrives. Bella was ticked by "select all" but is hidden by the filter, and
        // Dina is listed and ticked yet has no phone number.
        assertEquals("Anna", sentTo(AppHost.next(sms)));
    }
}

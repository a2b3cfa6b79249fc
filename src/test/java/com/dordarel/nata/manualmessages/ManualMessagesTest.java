/*
 * Tests the manual reminders screen reached from the first button on the menu dashboard. Each test
 * boots the app, stores settings through NataGeneralParams, and books clients and appointments
 * through Fixture or NataDB, some of them tomorrow and some filtered out by SMS consent, phone or
 * day. It then reads the list rows and the intents started by their SMS and WhatsApp buttons.
 * Send-all is judged by the SMS texts recorded by ReplacementServers, the app's message log from
 * Fixture, the coin balance stored in Firestore and notification 1972.
 */
package com.dordarel.nata.manualmessages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dordarel.nata.AppHost;
import com.dordarel.nata.R;
import com.dordarel.nata.clients.Client;
import com.dordarel.nata.common.Fixture;
import com.dordarel.nata.common.NataGeneralParams;
import com.dordarel.nata.common.NataLanguage;
import com.dordarel.nata.db.NataDB;
import com.dordarel.nata.stubs.ReplacementServers;
import com.google.common.collect.ImmutableMap;
import com.google.firebase.firestore.FirebaseFirestore;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ManualMessagesTest {

    /** Tomorrow's reminders listed; one sent by SMS, one by WhatsApp, then all through SMS coins, once however often it is tapped. */
    @Test
    public void sendRemindersBySmsWhatsAppAndAll() throws Exception {
        // boot comes before anything touches the context, and settings are saved before the menu
        // starts, so the screen reads them when it opens.
        AppHost.boot();
        Context c = AppHost.context();
        Fixture.phone();
        NataGeneralParams p = NataGeneralParams.getInstance(c);
        p.setCompanyName("Salon Dana");
        p.setAppointmentsReminderEnable(true);
        p.setSmsCoinsEnable(true);
        p.setSmsCoinsAccount("salon@mail.example");
        // The SMS auto-sender name is the app's own name string.
        p.setAppointmentsReminderSmsAutoSender(c.getString(R.string.app_name));
        p.save();
        Client dana = Fixture.client("Dana", "0501234567", true, 0);
        // The appointment is one day ahead at hour 10, so it falls into tomorrow's reminders.
        Fixture.appointment(dana, 1, 10, "Haircut");

        Activity menu = AppHost.startAfterWizard();
        // The credentials and the coin balance go into Firestore only after the menu has started,
        // and before the send-all tap reads them.
        FirebaseFirestore.getInstance().collection("Common").document("NexmoCredentials")
                .set(ImmutableMap.of("apiKey", "k1", "apiSecret", "s1"));
        FirebaseFirestore.getInstance().collection("SmsCoins").document("salon@mail.example")
                .set(ImmutableMap.of("existCount", 10));
        // ReplacementServers is given an SMS account that matches the credentials just stored in
        // Firestore.
        ReplacementServers.smsAccount("k1", "s1", 5);
        Fixture.find(menu.findViewById(R.id.dashboard_layout), Button.class).performClick();
        ManualMessagesActivity screen = (ManualMessagesActivity) AppHost.next(menu);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        String title = ((TextView) screen.findViewById(R.id.manual_messages_sender_title_text_view)).getText().toString();
        // The title is the reminder heading, a newline, and then a date ending in ", <day of
        // month> <English month> <year>" for tomorrow.
        assertTrue(title, title.startsWith(c.getString(R.string.manual_messages_sender_appointments_reminder_title) + "\n")
                && title.endsWith(", " + tomorrow.get(Calendar.DAY_OF_MONTH) + " " + new SimpleDateFormat("MMMM yyyy", Locale.ENGLISH).format(tomorrow.getTime())));
        RecyclerView list = screen.findViewById(R.id.manual_messages_sender_nata_recycler_view);
        // Exactly one appointment is tomorrow, so the list has exactly one row.
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        assertTrue(((TextView) row.findViewById(R.id.clientNameTextView)).getText().toString().contains("Dana Levi"));

        row.findViewById(R.id.smsButton).performClick();
        Intent sms = shadowOf(screen).getNextStartedActivity();
        // The SMS button opens an smsto: intent to the client's phone exactly as stored, with the
        // leading 0 kept.
        assertEquals("smsto:0501234567", sms.getDataString());
        String text = sms.getStringExtra("sms_body");
        // The message starts with the company name on its own line and names the treatment; this
        // text is reused below to compare the send-all SMS.
        assertTrue(text, text.startsWith("Salon Dana\n") && text.contains("Haircut"));
        row.findViewById(R.id.whatsAppButton).performClick();
        Intent whatsApp = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.whatsapp", whatsApp.getPackage());
        // For WhatsApp the number becomes "+972 50-123-4567", and the text is form-encoded: the
        // space in "Salon Dana" becomes "+" and the newline becomes "%0A".
        assertTrue(whatsApp.getDataString(), whatsApp.getDataString().startsWith("http://api.whatsapp.com/send?phone=+972 50-123-4567&text=Salon+Dana%0A"));

        Button sendAll = Fixture.find(screen.findViewById(R.id.sendAllConstraintLayout), Button.class);
        sendAll.performClick();
        sendAll.performClick(); // a second tap while sending sends nothing more
        // Notification 1972 marks the end of the send-all run; settle then flushes the remaining
        // work before the checks.
        Fixture.await(() -> Fixture.notification(1972) != null);
        Fixture.settle();
        assertTrue(screen.isFinishing());
        // Two taps still produce exactly one SMS on the server.
        assertEquals(1, ReplacementServers.sms().size());
        assertEquals(text, ReplacementServers.sms().get(0).get("text").getAsString());
        // The server receives the number in international form: 0501234567 loses its leading 0 and
        // gains 972, giving 972501234567.
        assertEquals("972501234567", ReplacementServers.sms().get(0).get("to").getAsString());
        // The app's message log holds one entry per send, in order: SMS button, WhatsApp button,
        // then send-all. Each entry is the client ID, a code and the same text.
        assertEquals(Arrays.asList(dana.getID() + " 2 " + text, dana.getID() + " 4 " + text, dana.getID() + " 1 " + text), Fixture.messages());
        // The stored balance of 10 coins reads 8 after the single SMS.
        assertEquals(8, Fixture.smsCoins("salon@mail.example"));
        // The notification text is the sent-messages string filled with 1 and 2.
        assertEquals(c.getString(R.string.notification_sms_messages_sent_text, 1, 2), Fixture.notification(1972));
    }

    /** Each client's reminder in the client's language; with no company name no company line, no "null". */
    @Test
    public void remindersInTheClientsLanguage() throws Exception {
        AppHost.boot();
        Context c = AppHost.context();
        Fixture.phone();
        NataGeneralParams p = NataGeneralParams.getInstance(c);
        p.setAppointmentsReminderEnable(true);
        p.save();
        // Client i gets language i and an appointment at 10+i tomorrow, so the rows are checked in
        // that order.
        NataLanguage[] languages = {NataLanguage.ENGLISH, NataLanguage.HEBREW, NataLanguage.SPANISH};
        for (int i = 0; i < languages.length; i++) {
            Client client = new Client.Builder().firstName("Dana" + i).lastName("Levi").phone1("050123456" + i)
                    .allowSMS(true).appointmentsReminderLanguage(languages[i]).build();
            new NataDB(c).clientsAdd(c, client);
            Fixture.appointment(client, 1, 10 + i, "Haircut");
        }

        Activity menu = AppHost.startAfterWizard();
        Fixture.find(menu.findViewById(R.id.dashboard_layout), Button.class).performClick();
        ManualMessagesActivity screen = (ManualMessagesActivity) AppHost.next(menu);
        RecyclerView list = screen.findViewById(R.id.manual_messages_sender_nata_recycler_view);
        // The company name was never set, so no text starts with a company line.
        String[] expected = {"This is a reminder of your appointment\nTomorrow at 10:00\nHaircut\n\nPlease confirm your arrival.",
                "זוהי תזכורת לתור שלך\nמחר בשעה 11:00\nHaircut\n\nנא לאשר את הגעתך.",
                "Este es un recordatorio de su cita\nMañana a las 12:00\nHaircut\n\nPor favor, confirme su llegada."};
        for (int i = 0; i < expected.length; i++) {
            list.getChildAt(i).findViewById(R.id.smsButton).performClick();
            // Each row's SMS button starts its own intent, read off in the order the buttons are
            // tapped.
            assertEquals(expected[i], shadowOf(screen).getNextStartedActivity().getStringExtra("sms_body"));
        }
        // With no company name stored, XXX is replaced by an empty string rather than "null", and
        // YYY by the given name.
        assertEquals("Happy birthday Dana from ", ManualMessagesBirthdayGreetingsHelper.replacePlaceHoldersForNameAndCompany(c, "Happy birthday YYY from XXX", "Dana"));
    }

    /** Rows only for clients who allow SMS and have a phone; send-all refused when coins fall short. */
    @Test
    public void remindersSkipClientsWithoutSmsOrPhoneAndSendAllNeedsCoins() throws Exception {
        AppHost.boot();
        Context c = AppHost.context();
        Fixture.phone();
        NataGeneralParams p = NataGeneralParams.getInstance(c);
        p.setAppointmentsReminderEnable(true);
        p.setSmsCoinsEnable(true);
        p.setSmsCoinsAccount("salon@mail.example");
        p.save();
        // Only Dana is shown: Noa refuses SMS, Omer has an empty phone, and Tal's appointment is
        // two days ahead.
        Fixture.appointment(Fixture.client("Dana", "0501234567", true, 0), 1, 10, "Haircut");
        Fixture.appointment(Fixture.client("Noa", "0501234568", false, 0), 1, 11, "Color");
        Fixture.appointment(Fixture.client("Omer", "", true, 0), 1, 12, "Shave");
        Fixture.appointment(Fixture.client("Tal", "0501234569", true, 0), 2, 12, "Shave");

        Activity menu = AppHost.startAfterWizard();
        // The single coin is stored after the menu starts, ahead of the send-all tap.
        FirebaseFirestore.getInstance().collection("SmsCoins").document("salon@mail.example")
                .set(ImmutableMap.of("existCount", 1));
        Fixture.find(menu.findViewById(R.id.dashboard_layout), Button.class).performClick();
        ManualMessagesActivity screen = (ManualMessagesActivity) AppHost.next(menu);
        RecyclerView list = screen.findViewById(R.id.manual_messages_sender_nata_recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.clientNameTextView)).getText().toString().contains("Dana"));

        Fixture.find(screen.findViewById(R.id.sendAllConstraintLayout), Button.class).performClick();
        Fixture.await(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast reports 2 coins needed against the 1 available. This matches the first test,
        // where one sent SMS took the balance from 10 to 8.
        assertEquals(c.getString(R.string.manual_messages_sender_missing_sms_coins, 2, 1), ShadowToast.getTextOfLatestToast());
        // A refused send-all sends nothing, logs nothing and keeps the screen open.
        assertTrue(ReplacementServers.sms().isEmpty() && Fixture.messages().isEmpty() && !screen.isFinishing());
    }
}

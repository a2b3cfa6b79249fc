/*
 * Fires the app's alarms and the boot broadcast through NataBroadcastReceiver, then checks what
 * follows. Reminder and birthday notifications open the manual messages screen, and automatic SMS
 * reminders go through the replacement servers with coin accounting. Old appointments are deleted,
 * and the alarms are re-armed after boot. Each test sets NataGeneralParams and creates clients and
 * appointments with Fixture. It then starts the app past its wizard, whose context holds the armed
 * alarms that fire searches. sendDone counts finished send runs in the log so a test can wait for
 * one.
 */
package com.dordarel.nata.broadcastreceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dordarel.nata.AppHost;
import com.dordarel.nata.R;
import com.dordarel.nata.clients.Client;
import com.dordarel.nata.common.Fixture;
import com.dordarel.nata.common.NataGeneralParams;
import com.dordarel.nata.db.NataDB;
import com.dordarel.nata.manualmessages.ManualMessagesActivity;
import com.dordarel.nata.stubs.ReplacementServers;
import com.google.common.collect.ImmutableMap;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NataBroadcastReceiverTest {

    /** The alarm of this action that the context armed (Robolectric keeps alarms per context), fired; its intent. */
    private static Intent fire(Context context, String action) throws Exception {
        // Alarms are read from the given context's alarm manager, so the context must be the one
        // that armed them.
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Each alarm's PendingIntent keeps the intent it would send; the first one with the
            // wanted action is fired.
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (action.equals(intent.getAction())) {
                alarms.fireAlarm(alarm);
                Fixture.settle();
                // The intent is returned so callers can check its extras.
                return intent;
            }
        }
        throw new AssertionError(action + " not armed");
    }

    /** The daily reminder alarm notifies the reminders to send; with automatic SMS on it sends them. */
    @Test
    public void dailyReminderNotifiesThenSendsAutomatically() throws Exception {
        AppHost.boot();
        Context c = AppHost.context();
        Fixture.phone();
        NataGeneralParams p = NataGeneralParams.getInstance(c);
        p.setCompanyName("Salon Dana");
        p.setAppointmentsReminderEnable(true);
        p.setSmsCoinsAccount("salon@mail.example");
        p.setAppointmentsReminderSmsAutoSender(c.getString(R.string.app_name));
        p.save();
        Client dana = Fixture.client("Dana", "0501234567", true, 0);
        Fixture.appointment(dana, 1, 10, "Haircut");
        Activity menu = AppHost.startAfterWizard();

        fire(menu, NataBroadcastReceiver.APPOINTMENTS_REMINDER_ACTION);
        // The reminder-to-send notification is looked up by its id, 2002.
        Notification n = shadowOf(c.getSystemService(NotificationManager.class)).getNotification(2002);
        assertEquals(c.getString(R.string.notification_appointment_reminder_need_to_send_text), n.extras.getString(Notification.EXTRA_TEXT));
        // Its content intent opens the manual messages screen, which lists Dana's reminder.
        ManualMessagesActivity screen = AppHost.launch(shadowOf(n.contentIntent).getSavedIntent());
        RecyclerView list = screen.findViewById(R.id.manual_messages_sender_nata_recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.clientNameTextView)).getText().toString().contains("Dana Levi"));
        assertFalse(screen.findViewById(R.id.sendAllConstraintLayout).isShown()); // SMS coins off: no send-all
        // With automatic sending off, nothing has been sent yet.
        assertTrue(Fixture.messages().isEmpty());

        // Automatic SMS is turned on, and Firestore is given the credentials and a coin balance of
        // 10.
        NataGeneralParams.getInstance(c).setAppointmentsReminderSmsAutoEnable(true);
        FirebaseFirestore.getInstance().collection("Common").document("NexmoCredentials")
                .set(ImmutableMap.of("apiKey", "k1", "apiSecret", "s1"));
        FirebaseFirestore.getInstance().collection("SmsCoins").document("salon@mail.example")
                .set(ImmutableMap.of("existCount", 10));
        // The server account takes the same key and secret that Firestore holds.
        ReplacementServers.smsAccount("k1", "s1", 5);
        fire(menu, NataBroadcastReceiver.APPOINTMENTS_REMINDER_ACTION);
        // Sending runs in the background, so the test waits for the sent notification, 1979.
        Fixture.await(() -> Fixture.notification(1979) != null);
        // The first SMS the server received must start with the company name line and name the
        // service.
        String text = ReplacementServers.sms().get(0).get("text").getAsString();
        assertTrue(text, text.startsWith("Salon Dana\n") && text.contains("Haircut"));
        // The app records one message as the client id, a 1 and the text.
        assertEquals(Arrays.asList(dana.getID() + " 1 " + text), Fixture.messages());
        // The coin count falls from 10 to 8.
        assertEquals(8, Fixture.smsCoins("salon@mail.example"));
        // The sent notification's text is the string formatted with 1 and 2.
        assertEquals(c.getString(R.string.notification_appointment_reminder_sent_text, 1, 2), Fixture.notification(1979));
    }

    /** The birthday alarm notifies the greetings to send; the screen lists the client born today. */
    @Test
    public void birthdayAlarmNotifiesGreetings() throws Exception {
        AppHost.boot();
        Context c = AppHost.context();
        Fixture.phone();
        NataGeneralParams p = NataGeneralParams.getInstance(c);
        p.setCompanyName("Salon Dana");
        p.setBirthdayReminder(true);
        p.setBirthdayGreetings("Happy birthday YYY from XXX");
        p.save();
        Calendar born = Calendar.getInstance();
        // Dana's birth date is today 28 years back; Noa's is one day later, so only Dana is due.
        born.add(Calendar.YEAR, -28);
        Fixture.client("Dana", "0501234567", true, born.getTimeInMillis());
        born.add(Calendar.DAY_OF_YEAR, 1);
        Fixture.client("Noa", "0501234568", true, born.getTimeInMillis());
        Activity menu = AppHost.startAfterWizard();

        fire(menu, NataBroadcastReceiver.BIRTHDAY_REMINDER_ACTION);
        // The birthday notification uses id 2005.
        Notification n = shadowOf(c.getSystemService(NotificationManager.class)).getNotification(2005);
        ManualMessagesActivity screen = AppHost.launch(shadowOf(n.contentIntent).getSavedIntent());
        assertEquals(c.getString(R.string.manual_messages_sender_birthday_greetings_title),
                ((TextView) screen.findViewById(R.id.manual_messages_sender_title_text_view)).getText().toString());
        RecyclerView list = screen.findViewById(R.id.manual_messages_sender_nata_recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());
        list.getChildAt(0).findViewById(R.id.smsButton).performClick();
        // The greeting fills YYY with the client's name and XXX with the company's, as the
        // expected text shows; the SMS button starts an activity carrying it as sms_body.
        assertEquals("Happy birthday Dana Levi from Salon Dana", shadowOf(screen).getNextStartedActivity().getStringExtra("sms_body"));
    }

    /** The daily delete removes appointments older than the set days; BOOT_COMPLETED re-arms the alarms. */
    @Test
    public void deleteOldAppointmentsAndRearmOnBoot() throws Exception {
        AppHost.boot();
        Context c = AppHost.context();
        NataGeneralParams p = NataGeneralParams.getInstance(c);
        p.setAutoDeleteAppointments(true);
        p.setDeleteAppointmentsDaysAfter(30);
        p.setAppointmentsReminderEnable(true);
        p.setBirthdayReminder(true);
        p.save();
        Client dana = Fixture.client("Dana", "0501234567", true, 0);
        // Offsets of -40 and -10 against a limit of 30: only the -40 appointment lies beyond it.
        long old = Fixture.appointment(dana, -40, 10, "Haircut").getID();
        long recent = Fixture.appointment(dana, -10, 10, "Haircut").getID();
        Activity menu = AppHost.startAfterWizard();

        Intent delete = fire(menu, NataBroadcastReceiver.DELETE_APPOINTMENTS_ACTION);
        // The fired alarm's intent carries the day limit.
        assertEquals(30, delete.getIntExtra(NataBroadcastReceiver.DELETE_APPOINTMENTS_DAYS_AFTER, 0));
        NataDB db = new NataDB(c);
        // The delete runs in the background, so the test waits until the old appointment is gone.
        Fixture.await(() -> db.appointmentGetByID(old) == null);
        assertNull(db.appointmentGetByID(old));
        assertNotNull(db.appointmentGetByID(recent));

        // Android has one alarm service; Robolectric keeps alarms per context, so the receiver's contexts share the app's.
        Context device = new ContextWrapper(c) {
            @Override
            public Object getSystemService(String name) {
                // Only the alarm service is routed; every other service comes from the wrapped
                // context.
                return ALARM_SERVICE.equals(name) ? c.getSystemService(name) : super.getSystemService(name);
            }

            @Override
            public Context createConfigurationContext(Configuration configuration) {
                // Returning itself keeps the routing when the receiver asks for a context with
                // another configuration.
                return this;
            }
        };
        // The receiver gets the boot broadcast directly, with the wrapper as its context.
        new NataBroadcastReceiver().onReceive(device, new Intent(Intent.ACTION_BOOT_COMPLETED));
        List<String> armed = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(c.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            armed.add(shadowOf(alarm.operation).getSavedIntent().getAction());
        }
        // The alarm manager lists them by their next time, which depends on the time of day.
        assertEquals(new HashSet<>(Arrays.asList(NataBroadcastReceiver.APPOINTMENTS_REMINDER_ACTION, NataBroadcastReceiver.BIRTHDAY_REMINDER_ACTION,
                NataBroadcastReceiver.DELETE_APPOINTMENTS_ACTION)), new HashSet<>(armed));
        // The set check ignores order; the count of 3 also rules out an alarm armed twice.
        assertEquals(3, armed.size());
    }

    /** With SMS coins on the daily alarm stays off (the server sends); automatic SMS sends nothing without coins or when refused. */
    @Test
    public void automaticRemindersNeedCoinsAndAcceptedCredentials() throws Exception {
        AppHost.boot();
        Context c = AppHost.context();
        Fixture.phone();
        NataGeneralParams p = NataGeneralParams.getInstance(c);
        p.setAppointmentsReminderEnable(true);
        p.setAppointmentsReminderSmsAutoEnable(true);
        p.setSmsCoinsEnable(true);
        p.setSmsCoinsAccount("salon@mail.example");
        p.setAppointmentsReminderSmsAutoSender(c.getString(R.string.app_name));
        p.save();
        Fixture.appointment(Fixture.client("Dana", "0501234567", true, 0), 1, 10, "Haircut");
        Activity menu = AppHost.startAfterWizard();
        // With SMS coins on, no alarm for the daily reminder is armed.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(menu.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            assertFalse(NataBroadcastReceiver.APPOINTMENTS_REMINDER_ACTION.equals(shadowOf(alarm.operation).getSavedIntent().getAction()));
        }
        FirebaseFirestore.getInstance().collection("Common").document("NexmoCredentials")
                .set(ImmutableMap.of("apiKey", "k1", "apiSecret", "s1"));
        // The server accepts key k1 with secret s2, while Firestore holds s1, so the credentials
        // are refused.
        ReplacementServers.smsAccount("k1", "s2", 5);
        // First with 0 coins, then with 10 coins but refused credentials; neither run may send,
        // charge or notify.
        for (int coins : new int[] {0, 10}) {
            FirebaseFirestore.getInstance().collection("SmsCoins").document("salon@mail.example").set(ImmutableMap.of("existCount", coins));
            // The count is taken before the broadcast, so the wait below ends when this run logs
            // its end.
            int done = sendDone();
            new NataBroadcastReceiver().onReceive(c, new Intent(NataBroadcastReceiver.APPOINTMENTS_REMINDER_ACTION));
            Fixture.await(() -> sendDone() > done);
            assertTrue(Fixture.messages().isEmpty() && ReplacementServers.sms().isEmpty());
            // The coin count stays as it was set.
            assertEquals(coins, Fixture.smsCoins("salon@mail.example"));
            assertNull(Fixture.notification(1979));
        }
    }

    private static int sendDone() {
        // Counts log lines under the NataBackgroundSmsSender tag that start with "SendSMSReminders
        // Done", one per finished run.
        int done = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NataBackgroundSmsSender")) {
            done += item.msg.startsWith("SendSMSReminders Done") ? 1 : 0;
        }
        return done;
    }
}

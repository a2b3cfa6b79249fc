/*
 * Robolectric tests that drive the messaging service by calling onMessageReceived with hand-built
 * payloads and onNewToken with a token string. Effects are checked in three places: the messages
 * history read through Fixture.messages, notification 1979 and its content intent, and the SMS
 * coins account document in Firestore. Each test starts the app through AppHost before it creates
 * the service, and the first test also sets and saves the account in NataGeneralParams before
 * start, so the token has a document to land in.
 */
package com.dordarel.nata.broadcastreceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.dordarel.nata.AppHost;
import com.dordarel.nata.R;
import com.dordarel.nata.clients.Client;
import com.dordarel.nata.clientsmessages.ClientsMessagesActivity;
import com.dordarel.nata.common.Fixture;
import com.dordarel.nata.common.NataGeneralParams;
import com.google.common.collect.ImmutableMap;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NataFirebaseMessagingServiceTest {

    /**
     * Builds a data-only RemoteMessage from alternating key and value strings. Callers must pass
     * an even count, since an odd one makes keysAndValues[i + 1] run past the end of the array.
     */
    private static RemoteMessage push(String... keysAndValues) {
        Bundle data = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new RemoteMessage(data);
    }

    /** Type 1 logs an automatic SMS, type 2 notifies "reminders sent", a new token goes to the account. */
    @Test
    public void pushMessagesAndToken() throws Exception {
        AppHost.boot();
        Context c = AppHost.context();
        Fixture.phone();
        // The account is saved before the app starts, and its name is also the Firestore document
        // id that the token check reads back at the end.
        NataGeneralParams.getInstance(c).setSmsCoinsAccount("salon@mail.example");
        NataGeneralParams.getInstance(c).save();
        Client dana = Fixture.client("Dana", "0501234567", true, 0);
        AppHost.startAfterWizard();
        DocumentReference account = FirebaseFirestore.getInstance().collection("SmsCoins").document("salon@mail.example");
        // Seeds the account document so that the later read of the token goes to a document that
        // already exists.
        account.set(ImmutableMap.of("existCount", 10));
        NataFirebaseMessagingService service = Robolectric.buildService(NataFirebaseMessagingService.class).create().get();

        // Type 1 carries four fields. The history entry keeps the client id, the type and the
        // text, but the appointment id 7 does not appear in it.
        service.onMessageReceived(push("type", "1", "appointmentId", "7", "clientId", String.valueOf(dana.getID()), "message", "See you tomorrow"));
        assertEquals(Collections.singletonList(dana.getID() + " 1 See you tomorrow"), Fixture.messages());

        // The text is built from numOfMessagesSent 3 and numOfCoinsUsed 4; numOfCoinsLeft 6 is
        // sent but is not one of the format arguments.
        service.onMessageReceived(push("type", "2", "numOfMessagesSent", "3", "numOfCoinsUsed", "4", "numOfCoinsLeft", "6", "message", "done"));
        assertEquals(c.getString(R.string.notification_appointment_reminder_sent_text, 3, 4), Fixture.notification(1979));
        Notification n = shadowOf(c.getSystemService(NotificationManager.class)).getNotification(1979);
        // A tap on the notification must open the clients' messages screen, so the test checks the
        // component of the saved content intent.
        assertEquals(ClientsMessagesActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        service.onNewToken("token-1");
        // The token is read back through the PushToken class from the same account document that
        // was seeded with existCount.
        assertEquals("token-1", account.get().getResult().toObject(PushToken.class).pushToken);
    }

    /** Payloads the service drops: too few fields, a missing field, an unknown or non-numeric type; no token for no account. */
    @Test
    public void incompletePushMessagesAreDropped() throws Exception {
        // No SMS coins account is set here, unlike the first test.
        AppHost.startAfterWizard();
        Context c = AppHost.context();
        Fixture.phone();
        NataFirebaseMessagingService service = Robolectric.buildService(NataFirebaseMessagingService.class).create().get();
        // appointmentId is missing, so the payload has three pairs where a good type 1 payload has
        // four.
        service.onMessageReceived(push("type", "1", "clientId", "1", "message", "hi"));
        // All four fields are present, but clientId is empty.
        service.onMessageReceived(push("type", "1", "appointmentId", "7", "clientId", "", "message", "hi"));
        service.onMessageReceived(push("type", "x", "appointmentId", "7", "clientId", "1", "message", "hi"));
        service.onMessageReceived(push("type", "3", "appointmentId", "7", "clientId", "1", "message", "hi"));
        // This payload has five pairs, as many as the good type 2 payload, but numOfCoinsUsed is
        // missing; the filler pair keeps a check on field count alone from dropping it.
        service.onMessageReceived(push("type", "2", "numOfMessagesSent", "3", "numOfCoinsLeft", "6", "message", "done", "x", "y"));
        assertEquals(Collections.emptyList(), Fixture.messages());
        assertNull(Fixture.notification(1979));
        service.onNewToken("token-1");
        // With no account configured, the token must not create a document under an empty id.
        assertFalse(FirebaseFirestore.getInstance().collection("SmsCoins").document("").get().getResult().exists());
    }

    /** The messages history keeps each client's latest 30 messages. */
    @Test
    public void historyKeepsTheLatestThirtyPerClient() throws Exception {
        AppHost.startAfterWizard();
        Client dana = Fixture.client("Dana", "0501234567", true, 0);
        Client noa = Fixture.client("Noa", "0501234568", true, 0);
        NataFirebaseMessagingService service = Robolectric.buildService(NataFirebaseMessagingService.class).create().get();
        // Noa's single message goes in first so it sits ahead of Dana's in the history.
        service.onMessageReceived(push("type", "1", "appointmentId", "7", "clientId", String.valueOf(noa.getID()), "message", "noa"));
        // Dana gets 32 messages, two more than the limit of 30, so m1 and m2 must be dropped.
        for (int i = 1; i <= 32; i++) {
            service.onMessageReceived(push("type", "1", "appointmentId", "7", "clientId", String.valueOf(dana.getID()), "message", "m" + i));
        }
        List<String> messages = Fixture.messages();
        // 1 for Noa plus 30 for Dana gives 31. The list runs oldest first, so Dana's entries are
        // m3 at index 1 through m32 at index 30.
        assertEquals(31, messages.size());
        assertEquals(noa.getID() + " 1 noa", messages.get(0));
        assertEquals(dana.getID() + " 1 m3", messages.get(1));
        assertEquals(dana.getID() + " 1 m32", messages.get(30));
    }

    /**
     * Firestore maps the account document onto this class by its public field names, which is why
     * it is a public static nested class with the implicit no-argument constructor.
     */
    public static class PushToken {
        public String pushToken;
        public String pushTokenUpdateInfo;
        public long existCount;
    }
}

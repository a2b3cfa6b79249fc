/*
 * Receives push messages and token refreshes from Firebase Cloud Messaging. onNewToken hands each
 * refreshed token to ReminderManager. onMessageReceived reads the numeric "type" field of the data
 * payload and maps it through ReminderType. APPOINTMENT messages go to handleMessage, which stores
 * the delivered text as an automatic SMS in the client message database. APPOINTMENT_TOTAL
 * messages go to handleTotalMessages, which posts a user notification with the sent-message and
 * coin counts. Both handlers first check a minimum payload size and the required keys, and they
 * log rather than throw when a key is missing.
 */
package com.dordarel.nata.broadcastreceiver;

import android.content.Intent;
import android.util.Log;

import com.google.common.base.Strings;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dordarel.nata.clientsmessages.ClientMessage;
import com.dordarel.nata.clientsmessages.ClientMessageDb;
import com.dordarel.nata.clientsmessages.ClientMessageType;
import com.dordarel.nata.clientsmessages.ClientsMessagesActivity;
import com.dordarel.nata.common.NataNotification;
import com.dordarel.nata.db.NataDB;
import com.dordarel.nata.reminder.ReminderManager;
import com.dordarel.nata.reminder.ReminderType;

import java.util.Map;

public class NataFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = NataFirebaseMessagingService.class.getSimpleName();

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy called");
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
        Log.d(TAG, "onDeletedMessages called");
    }

    @Override
    public void onNewToken(String newToken) {
        super.onNewToken(newToken);
        Log.d(TAG, "Refreshed token: " + newToken);
        ReminderManager.getInstance(this).updatePushNotificationToken(this, newToken);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Any exception from parsing or handling, such as a non-numeric type or clientId, is
        // caught below and only logged.
        try {
            Log.d(TAG, "From: " + remoteMessage.getFrom());
            // Check if message contains a data payload.
            if (remoteMessage.getData().size() > 1) {
                Map<String, String> data = remoteMessage.getData();
                Log.d(TAG, "Message data payload: " + data);

                String typeStr = data.get("type");
                if (Strings.isNullOrEmpty(typeStr)) {
                    Log.e(TAG, "type is NULL or Empty !!!");
                } else {
                    // Integer.parseInt throws NumberFormatException on a non-numeric value, which
                    // falls through to the catch below.
                    ReminderType type = ReminderType.parse(Integer.parseInt(typeStr));
                    switch (type) {
                        case APPOINTMENT:
                            handleMessage(data);
                            break;
                        case APPOINTMENT_TOTAL:
                            handleTotalMessages(data);
                            break;
                        // Other reminder types reach this branch and are ignored.
                        default:
                            break;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, ": ", e);
        }
    }

    /**
     * Stores an automatically sent SMS message in the Client Message DB
     *
     * @param data from the push message
     */
    private void handleMessage(Map<String, String> data) {
        // At least four entries are needed: type, appointmentId, clientId and message. A smaller
        // payload is dropped without a log line.
        if (data.size() >= 4) {
            String appointmentId = data.get("appointmentId");
            String clientId = data.get("clientId");
            String message = data.get("message");
            // appointmentId is only checked for presence; it is not stored.
            if (Strings.isNullOrEmpty(appointmentId)) {
                Log.e(TAG, "appointmentId is NULL or Empty !!!");
            } else if (Strings.isNullOrEmpty(clientId)) {
                Log.e(TAG, "clientId is NULL or Empty !!!");
            } else if (Strings.isNullOrEmpty(message)) {
                Log.e(TAG, "message is NULL or Empty !!!");
            } else {
                // clientId is parsed to int, so a non-numeric id throws up to the catch in
                // onMessageReceived; the text is stored as SMS_MESSAGE_AUTO through a new NataDB
                // on the application context.
                ClientMessageDb.add(new NataDB(getApplicationContext()),
                        new ClientMessage(Integer.parseInt(clientId), ClientMessageType.SMS_MESSAGE_AUTO, message));
            }
        }
    }

    /**
     * Posts a notification summarising a finished reminder run. It needs at least five entries:
     * type, message and three counts. numOfMessagesSent and numOfCoinsUsed are required, while
     * numOfCoinsLeft and message are only logged and may be null. Parse or notification errors are
     * caught and logged here instead of reaching onMessageReceived.
     */
    private void handleTotalMessages(Map<String, String> data) {
        if (data.size() >= 5) {
            try {
                String numOfMessagesSentStr = data.get("numOfMessagesSent");
                String numOfCoinsUsedStr = data.get("numOfCoinsUsed");
                String numOfCoinsLeftStr = data.get("numOfCoinsLeft");
                if (Strings.isNullOrEmpty(numOfMessagesSentStr)) {
                    Log.e(TAG, "numOfMessagesSentStr is NULL or Empty !!!");
                } else if (Strings.isNullOrEmpty(numOfCoinsUsedStr)) {
                    Log.e(TAG, "numOfCoinsUsedStr is NULL or Empty !!!");
                } else {
                    String message = data.get("message");
                    Log.d(TAG, "Message:        " + message);
                    Log.d(TAG, "numOfCoinsUsed: " + numOfCoinsUsedStr);
                    Log.d(TAG, "numOfCoinsLeft: " + numOfCoinsLeftStr);

                    int numOfMessagesSent = Integer.parseInt(numOfMessagesSentStr);
                    int numOfCoinsUsed = Integer.parseInt(numOfCoinsUsedStr);

                    // The Intent targets ClientsMessagesActivity, and the two parsed counts are
                    // passed as the trailing arguments; for example, payload values "3" and "6"
                    // become 3 and 6.
                    NataNotification.notifyUser(getApplicationContext(),
                            NataNotification.NotificationEnum.APPOINTMENT_REMINDER_SENT,
                            new Intent(getApplicationContext(), ClientsMessagesActivity.class),
                            numOfMessagesSent, numOfCoinsUsed);
                }
            } catch (Exception e) {
                Log.e(TAG, ": ", e);
            }
        }
    }
}

/*
 * Sends SMS messages to clients from a background thread and charges the SMS coin balance for what
 * was sent. Both public entry points check connectivity, then start a thread that builds a REST
 * SMS sender and walks a list: either the appointments falling on a configured number of days
 * ahead, or a caller-supplied list of prepared messages. Before each send the loop compares coins
 * used so far with the purchased count. Each successful send is recorded in the client messages
 * table. A finally block deducts the coins used and posts one summary notification, even if the
 * loop stopped on an exception.
 */
package com.dordarel.nata.broadcastreceiver;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.common.base.Strings;
import com.dordarel.nata.R;
import com.dordarel.nata.calendar.Appointment;
import com.dordarel.nata.calendar.AppointmentBase;
import com.dordarel.nata.calendar.CalendarActivity;
import com.dordarel.nata.calendar.CalendarFragmentUtils;
import com.dordarel.nata.calendar.CalendarViewType;
import com.dordarel.nata.clients.Client;
import com.dordarel.nata.clientsmessages.ClientMessage;
import com.dordarel.nata.clientsmessages.ClientMessageDb;
import com.dordarel.nata.clientsmessages.ClientMessageType;
import com.dordarel.nata.common.NataGeneralParams;
import com.dordarel.nata.common.NataLanguage;
import com.dordarel.nata.common.NataNetworkUtils;
import com.dordarel.nata.common.NataNotification;
import com.dordarel.nata.common.NataPermissions;
import com.dordarel.nata.db.NataDB;
import com.dordarel.nata.manualmessages.ManualMessageContent;
import com.dordarel.nata.manualmessages.ManualMessagesAppointmentReminderHelper;
import com.dordarel.nata.menu.MenuActivityPhone;
import com.dordarel.nata.menu.MenuActivityTablet;
import com.dordarel.nata.smscoins.NataFirestoreSmsCoins;

import java.util.Calendar;
import java.util.List;

public class NataBackgroundSmsSender {
  private static final String TAG = "NataBackgroundSmsSender";

  private static final int SLEEP_BETWEEN_SMS_MILLIS = 100;

  /**
   * Returns the single shared instance. It is created lazily by the holder class's static
   * initializer the first time this is called, and JVM class initialization makes that creation
   * happen once.
   */
  public static NataBackgroundSmsSender getInstance() {
    return NataBackgroundSmsReminderHolder.instance;
  }

  private NataBackgroundSmsSender() {
  }

  private static class NataBackgroundSmsReminderHolder {
    private static final NataBackgroundSmsSender instance = new NataBackgroundSmsSender();
  }

  /**
   * Returns at once when offline. Otherwise it runs the reminder pass on a new thread, so the
   * caller never blocks, and any exception from that pass is only logged.
   */
  @Deprecated
  void sendReminders(Context context) {
    boolean isDeviceOnline = NataNetworkUtils.isDeviceOnline(context);
    if (!isDeviceOnline) {
      Log.w(TAG, "Device is Offline - Skip Send SMS.");
      return;
    }
    Log.i(TAG, "calling sendRemindersInternal inside new Thread ...");
    new Thread(() -> {
      try {
        sendRemindersInternal(context);
      } catch (Exception e) {
        Log.e(TAG, ": ", e);
      }
    }).start();
  }

  /**
   * For example, if the days-before setting is 1, whichDate becomes tomorrow and the query covers
   * tomorrow's start-of-day to end-of-day range.
   */
  @Deprecated
  private void sendRemindersInternal(Context context) throws Exception {
    NataSmsSender smsSender = new NataSmsSenderNexmoRest(context);

    int deltaDays = NataGeneralParams.getInstance(context).getAppointmentsReminderDaysBefore();

    NataDB nataDB = new NataDB(context);
    Calendar whichDate = Calendar.getInstance();
    whichDate.add(Calendar.DAY_OF_YEAR, deltaDays);
    long currentDayMillis = CalendarFragmentUtils.getStartOfDayMillis(whichDate);
    long endOfDayMillis = CalendarFragmentUtils.getEndOfDayMillis(whichDate);
    List<AppointmentBase> appointmentList = nataDB.appointmentGet(currentDayMillis, endOfDayMillis, true).getAppointmentList();
    // An empty day returns before the coin count is fetched, so no deduction or notification
    // happens.
    if (appointmentList.size() == 0) {
      Log.e(TAG, "SendSMSReminders: No Appointments Found.");
      return;
    }

    Appointment firstSentAppointment = null;
    int numOfMessagesSent = 0;
    int numOfSMSUsed = 0;

    // The coin balance is read once. The loop then only counts coins locally, and the balance is
    // charged once in the finally block.
    int purchasedSmsCoinsCount = NataFirestoreSmsCoins.getInstance().getPurchasedSmsCoinsCount(context);

    try {
      for (AppointmentBase appointmentBase : appointmentList) {
        if (Appointment.isNataAppointment(appointmentBase)) {
          // The check runs before each send, but one message can use several SMS. With 5 coins, 4
          // used and a message that takes 3, the total reaches 7 before the next check stops the
          // loop.
          if (numOfSMSUsed >= purchasedSmsCoinsCount) {
            Log.w(TAG, "No SMS Coins Left - Skip.");
            break;
          }

          Appointment appointment = (Appointment) appointmentBase;
          NataSmsSendStatus sendStatus = sendSMSReminder(context, smsSender, nataDB, appointment, deltaDays);
          if (sendStatus.isSent()) {
            numOfMessagesSent++;
            numOfSMSUsed += sendStatus.getMessageCount();

            if (firstSentAppointment == null) {
              firstSentAppointment = appointment;
            }
          } else {
            // A failed send skips the sleep below via continue. Appointments that are not of the
            // Nata type fall through to the sleep without sending.
            Log.w(TAG, sendStatus.toString());
            continue;
          }
        }
        // Sleep some time between sending messages:
        sleep();
      }
    } finally {
      // This block runs even when an exception left the loop, so coins already spent are still
      // deducted. firstSentAppointment is set together with the first counted send, so it is
      // non-null whenever numOfMessagesSent is positive.
      if (numOfMessagesSent > 0) {
        Log.i(TAG, "Sent " + numOfMessagesSent + " SMS Reminders, using " + numOfSMSUsed + " SMS Coins."
            + " Updating the Firestore reduceCoins ...");
        NataFirestoreSmsCoins.getInstance().reduceCoins(context, numOfSMSUsed);

        // Notify user that messages were sent:
        if (firstSentAppointment != null) {
          Intent calendarActivityIntent = new Intent(context.getApplicationContext(), CalendarActivity.class);
          // The notification opens the calendar in day view on the first appointment that got a
          // reminder.
          calendarActivityIntent.putExtra("AppointmentID", firstSentAppointment.getID());
          calendarActivityIntent.putExtra("Date", firstSentAppointment.getStartTimeMillis());
          calendarActivityIntent.putExtra("ViewType", CalendarViewType.DAY);
          NataNotification.notifyUser(context, NataNotification.NotificationEnum.APPOINTMENT_REMINDER_SENT, calendarActivityIntent, numOfMessagesSent, numOfSMSUsed);
        }
      }

      // Done - Write message to Log:
      Log.i(TAG, "SendSMSReminders Done (numOfMessagesSent=" + numOfMessagesSent + ", numOfSMSUsed=" + numOfSMSUsed + ")");
    }
  }

  /**
   * Returns a failed status carrying a reason when the client is missing, has opted out of SMS, or
   * has an empty first phone number. Otherwise it composes the reminder text from the appointment
   * and the day offset and sends it. The message is written to the client's history only when the
   * send succeeds.
   */
  private static NataSmsSendStatus sendSMSReminder(Context context, NataSmsSender smsSender, NataDB nataDB,
                                                   Appointment appointment, int daysDelta) {
    // Get the Client
    Client client = nataDB.clientsGetByID(context, NataPermissions.contactsIsReadPermitted(context), appointment.getClientID());
    if (client == null) {
      return new NataSmsSendStatus("Client with ID: " + appointment.getClientID() + " NOT Found.");
    }
    if (!client.isAllowSMS()) {
      return new NataSmsSendStatus("Client : " + client.getFullName() + " Doesn't Allow Sending SMS.");
    }
    String clientPhone = client.getFirstPhone();
    if (clientPhone.length() == 0) {
      return new NataSmsSendStatus("Client : " + client.getFullName() + " Has NO Phone Number.");
    }

    // Compose message content:
    NataGeneralParams nataGeneralParams = NataGeneralParams.getInstance(context);
    NataLanguage appointmentsReminderLanguage = nataGeneralParams.getAppointmentsReminderLanguage();
    String appointmentsReminderSmsAutoSender = nataGeneralParams.getAppointmentsReminderSmsAutoSender();

    // The client's own reminder language wins, and the app-wide setting is used only when the
    // client has none.
    NataLanguage reminderLanguage = client.getAppointmentsReminderLanguage(context);
    if (reminderLanguage == null) {
      reminderLanguage = appointmentsReminderLanguage;
    }
    String smsContent = ManualMessagesAppointmentReminderHelper.createAppointmentReminderMessage(
        context, reminderLanguage, appointment, daysDelta);

    Log.d(TAG, "SendSMSReminders Message:\n" + clientPhone + "\n" + smsContent);

    // Send SMS:
    NataSmsSendStatus sendStatus = smsSender.sendSms(context, appointmentsReminderSmsAutoSender, clientPhone, smsContent);
    if (sendStatus.isSent()) {
      // Log Message to the client messages table:
      ClientMessage clientMessage = new ClientMessage(client.getID(), ClientMessageType.SMS_MESSAGE_AUTO, smsContent);
      ClientMessageDb.add(nataDB, clientMessage);
    }
    return sendStatus;
  }

  /**
   * Same offline check and thread hand-off as sendReminders. Here the caller supplies the messages
   * with their content and target phone.
   */
  public void sendMessages(Context context, List<ManualMessageContent> messagesToSend) {
    boolean isDeviceOnline = NataNetworkUtils.isDeviceOnline(context);
    if (!isDeviceOnline) {
      Log.w(TAG, "Device is Offline - Skip Send SMS.");
      return;
    }
    Log.i(TAG, "calling sendMessagesInternal inside new Thread ...");
    new Thread(() -> {
      try {
        sendMessagesInternal(context, messagesToSend);
      } catch (Exception e) {
        Log.e(TAG, ": ", e);
      }
    }).start();
  }

  private void sendMessagesInternal(Context context, List<ManualMessageContent> messagesToSend) throws Exception {
    NataSmsSender smsSender = new NataSmsSenderNexmoRest(context);

    NataDB nataDB = new NataDB(context);
    NataGeneralParams nataGeneralParams = NataGeneralParams.getInstance(context);
    String appointmentsReminderSmsAutoSender = nataGeneralParams.getAppointmentsReminderSmsAutoSender();

    int numOfMessagesSent = 0;
    int numOfSMSUsed = 0;

    int purchasedSmsCoinsCount = NataFirestoreSmsCoins.getInstance().getPurchasedSmsCoinsCount(context);

    Log.i(TAG, "Sending " + messagesToSend.size() + " SMS in Background ...");

    try {
      for (ManualMessageContent manualMessage : messagesToSend) {
        // Both this check and the account check below use break, so every remaining message is
        // dropped, not only the current one.
        if (numOfSMSUsed >= purchasedSmsCoinsCount) {
          Log.w(TAG, "No SMS Coins Left - Skip.");
          break;
        }

        // The SMS coins account is re-read on every iteration. An empty value stops sending before
        // any message in the list goes out.
        String email = NataGeneralParams.getInstance(context).getSmsCoinsAccount();
        if (Strings.isNullOrEmpty(email)) {
          Log.w(TAG, "email is NULL or Empty - Skip.");
          break;
        }

        Client client = nataDB.clientsGetByID(context, NataPermissions.contactsIsReadPermitted(context), manualMessage.getClientId());
        if (client == null) {
          Log.e(TAG, "Client with ID: " + manualMessage.getClientId() + " NOT Found, Skipping ...");
        } else if (!client.isAllowSMS()) {
          Log.i(TAG, "Client : " + client.getFullName() + " Doesn't Allow Sending SMS, Skipping ...");
        } else {
          // Compose message content:
          String smsContent = manualMessage.getContent();
          // The phone number comes from the prepared message, not from the client record. The
          // client is looked up only for its existence, its SMS permission and its ID.
          String clientPhone = manualMessage.getPhoneNumber();

          // Send SMS:
          Log.i(TAG, "Calling smsSender.sendSms ...");
          NataSmsSendStatus sendStatus = smsSender.sendSms(context, appointmentsReminderSmsAutoSender, clientPhone, smsContent);
          if (sendStatus.isSent()) {
            numOfMessagesSent++;
            numOfSMSUsed += sendStatus.getMessageCount();

            // Log Message to the client messages table:
            Log.i(TAG, "Calling ClientMessageDb.add ...");
            ClientMessage clientMessage = new ClientMessage(client.getID(), ClientMessageType.SMS_MESSAGE_AUTO, smsContent);
            ClientMessageDb.add(nataDB, clientMessage);
          } else {
            // Unlike the reminder loop, a failed send here still goes through the sleep. Missing
            // or opted-out clients skip it.
            Log.w(TAG, sendStatus.toString());
          }
          // Sleep some time between sending messages:
          sleep();
        } // else
      } // for
    } finally {
      if (numOfMessagesSent > 0) {
        Log.i(TAG, "Sent " + numOfMessagesSent + " SMS Messages, using " + numOfSMSUsed + " SMS Coins."
            + " Updating the Firestore reduceCoins ...");
        NataFirestoreSmsCoins.getInstance().reduceCoins(context, numOfSMSUsed);

        // Notify user that messages were sent:
        Intent menuActivityIntent = context.getResources().getBoolean(R.bool.isTablet) ?
            new Intent(context.getApplicationContext(), MenuActivityTablet.class) :
            new Intent(context.getApplicationContext(), MenuActivityPhone.class);
        NataNotification.notifyUser(context, NataNotification.NotificationEnum.MULTI_CLIENT_SMS_MESSAGE, menuActivityIntent, numOfMessagesSent, numOfSMSUsed);
      }

      // Done - Write message to Log:
      Log.i(TAG, "sendMessages Done.");
    }
  }

  /**
   * Pauses 100 ms between sends. An interrupt is swallowed, which only shortens that pause; the
   * loop keeps going.
   */
  private static void sleep() {
    try {
      Thread.sleep(SLEEP_BETWEEN_SMS_MILLIS);
    } catch (InterruptedException ignored) {
    }
  }
}

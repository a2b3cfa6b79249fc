/*
 * Receives the app's scheduled and system broadcasts and routes each action to its handler. It
 * covers database backup, calendar sync, deletion of old appointments, per-appointment
 * notifications, appointment reminders, birthday greetings and boot completion. Every handler is
 * given a context updated to the app's chosen locale, so text it produces follows that language.
 * Unknown actions match no case and only reach the final log line.
 */
package com.dordarel.nata.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dordarel.nata.analytics.NataAnalytics;
import com.dordarel.nata.calendar.AppointmentNotificationManager;
import com.dordarel.nata.calendar.sync.google.GoogleCalendarSync;
import com.dordarel.nata.common.NataGeneralParams;
import com.dordarel.nata.common.NataLocaleHelper;
import com.dordarel.nata.common.NataNotification;
import com.dordarel.nata.db.NataDB;
import com.dordarel.nata.dbbackup.NataDBBackup;
import com.dordarel.nata.manualmessages.ManualMessagesAppointmentReminderHelper;
import com.dordarel.nata.manualmessages.ManualMessagesBirthdayGreetingsHelper;
import com.dordarel.nata.settings.SettingsActivity;

public class NataBroadcastReceiver extends BroadcastReceiver {
  public static final String DB_BACKUP_ACTION = "NATA_DB_BACKUP_ACTION";

  public static final String APPOINTMENTS_REMINDER_ACTION = "NATA_APPOINTMENTS_REMINDER_ACTION";
  public static final String BIRTHDAY_REMINDER_ACTION = "BIRTHDAY_REMINDER_ACTION";
  public static final String APPOINTMENT_NOTIFICATION_ACTION = "APPOINTMENT_NOTIFICATION_ACTION";

  public static final String CALENDAR_SYNC_ACTION = "GOOGLE_CALENDAR_SYNC_ACTION";
  public static final String DELETE_APPOINTMENTS_ACTION = "DELETE_APPOINTMENTS_ACTION";
  /**
   * Intent extra key for the day count passed with DELETE_APPOINTMENTS_ACTION.
   */
  public static final String DELETE_APPOINTMENTS_DAYS_AFTER = "DELETE_APPOINTMENTS_DAYS_AFTER";
  /**
   * Matches the platform's boot-completed action string, so the case below handles the system
   * broadcast sent after a reboot.
   */
  public static final String BOOT_COMPLETED_ACTION = "android.intent.action.BOOT_COMPLETED";

  public static final String ANALYTICS_CATEGORY = "BroadcastReceiver";

  private static final String TAG = "NataBroadcastReceiver";

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    Log.i(TAG, "onReceive: " + action);

    // A broadcast with no action is ignored before any database or context work is done.
    if (action == null) {
      Log.d(TAG, "onReceive: action is NULL !!!");
      return;
    }

    // This instance is used only by the delete branch. The reminder and birthday branches each
    // open their own database object.
    NataDB nataDB = new NataDB(context);
    Context updatedContext = NataLocaleHelper.getLocalUpdatedContext(context);

    switch (action) {
      case DB_BACKUP_ACTION:
        Log.d(TAG, "Nata: Calling doAutoBackup");
        NataDBBackup.getInstance().doAutoBackup(updatedContext);
        break;
      case CALENDAR_SYNC_ACTION:
        Log.d(TAG, "Nata: Calling SyncWithGoogleCalendar");
        GoogleCalendarSync.getInstance().syncNataWithGoogleCalendar(updatedContext);
        break;
      case DELETE_APPOINTMENTS_ACTION:
        // -1 is the default returned when the extra is absent, so a missing extra is rejected. The
        // same happens to an explicit -1.
        int daysAfter = intent.getIntExtra(DELETE_APPOINTMENTS_DAYS_AFTER, -1);
        Log.d(TAG, "Received DaysAfter: " + daysAfter);
        if (daysAfter == -1) {
          Log.e(TAG, "Invalid DaysAfter: " + daysAfter + ", Skipping ...");
          return;
        }
        // The deletion runs on its own thread, so the database work does not execute inside
        // onReceive. The analytics event below is sent right after the thread starts, not after
        // deletion finishes.
        Thread deleteAppointments = new Thread(new DeleteAppointments(updatedContext, nataDB, daysAfter));
        deleteAppointments.start();

        NataAnalytics.sendEvent(updatedContext, ANALYTICS_CATEGORY, "Delete old Appointments");
        break;
      case APPOINTMENT_NOTIFICATION_ACTION:
        Log.d(TAG, "Nata: Calling AppointmentNotificationManager.handleBroadcastReceiver");
        AppointmentNotificationManager.getInstance().handleBroadcastReceiver(updatedContext, intent);
        break;
      case APPOINTMENTS_REMINDER_ACTION:
        NataGeneralParams nataGeneralParams = NataGeneralParams.getInstance(updatedContext);
        boolean appointmentsReminderEnable = nataGeneralParams.isAppointmentsReminderEnable();
        boolean appointmentsReminderSmsAutoEnable = nataGeneralParams.isAppointmentsReminderSmsAutoEnable();
        Log.i(TAG, "AppointmentsReminderEnable:        " + appointmentsReminderEnable);
        Log.i(TAG, "AppointmentsReminderSmsAutoEnable: " + appointmentsReminderSmsAutoEnable);
        // Automatic SMS sending needs both flags. If either is off, the user gets a notification
        // listing reminders to send by hand instead.
        if (appointmentsReminderEnable && appointmentsReminderSmsAutoEnable) {
          NataBackgroundSmsSender.getInstance().sendReminders(updatedContext);
        } else {
          // Reminders Automatic Sending is NOT Enable, Notify Need-To-Send Reminders:
          Intent notificationActivity = ManualMessagesAppointmentReminderHelper.
              createAppointmentsNotificationMessageIntent(updatedContext, new NataDB(updatedContext));
          // A null intent means nothing needs a reminder, so no notification or analytics event is
          // produced.
          if (notificationActivity != null) {
            NataNotification.notifyUser(updatedContext, NataNotification.NotificationEnum.APPOINTMENT_REMINDER_NEED_TO_SEND, notificationActivity);
            NataAnalytics.sendEvent(updatedContext, ANALYTICS_CATEGORY, "Send Appointments Reminders");
          }
        }
        break;
      case BIRTHDAY_REMINDER_ACTION:
        Intent birthdayActivity = ManualMessagesBirthdayGreetingsHelper.
            createBirthdayGreetingsNotificationMessageIntent(updatedContext, new NataDB(updatedContext));
        // As with reminders, a null intent means there are no birthdays to greet, and nothing is
        // posted.
        if (birthdayActivity != null) {
          NataNotification.notifyUser(updatedContext, NataNotification.NotificationEnum.BIRTHDAY_GREETINGS_NEED_TO_SEND, birthdayActivity);
          NataAnalytics.sendEvent(updatedContext, ANALYTICS_CATEGORY, "Send Birthday Greetings");
        }
        break;
      case BOOT_COMPLETED_ACTION:
        Log.d(TAG, "Nata: Device Rebooted");
        // Handing boot completion to the settings screen's handler lets it set up again whatever
        // it needs after a reboot.
        SettingsActivity.handleBroadcastReceiver(updatedContext);
        break;
    }
    Log.d(TAG, "onReceive Done");
  }

  /**
   * Carries the context, the database handle and the day count to the background thread. The
   * thread then passes them to the database's old-appointment deletion.
   */
  private static class DeleteAppointments implements Runnable {
    private final Context context;
    private final NataDB nataDB;
    private final int deleteAppointmentsDaysAfter;

    DeleteAppointments(Context context, NataDB nataDB, int deleteAppointmentsDaysAfter) {
      this.context = context;
      this.nataDB = nataDB;
      this.deleteAppointmentsDaysAfter = deleteAppointmentsDaysAfter;
    }

    @Override
    public void run() {
      nataDB.appointmentsDeleteOld(context, deleteAppointmentsDaysAfter);
    }
  }
}

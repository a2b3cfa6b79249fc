/*
 * Turns stored appointments into alarm-driven user notifications through one shared instance
 * reached by getInstance. Scheduling builds a broadcast intent for NataBroadcastReceiver that
 * carries the appointment ID. It then either cancels that intent or sets an RTC wakeup alarm at a
 * time derived from the appointment start and the general notification settings.
 * handleBroadcastReceiver takes such an intent back, reads the ID, reloads the appointment from
 * NataDB and posts a notification whose tap opens CalendarActivity on that appointment's day.
 * scheduleAllNotifications repeats the per-appointment step, on a new thread, for every
 * appointment the database returns as having notifications.
 */
package com.dordarel.nata.calendar;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dordarel.nata.broadcastreceiver.NataBroadcastReceiver;
import com.dordarel.nata.common.NataAlarmManager;
import com.dordarel.nata.common.NataGeneralParams;
import com.dordarel.nata.common.NataNotification;
import com.dordarel.nata.db.NataDB;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class AppointmentNotificationManager {
    private final static String TAG = "NotificationManager";

    private AppointmentNotificationManager() {
    }

    /**
     * The -1 default marks a missing ID. Both a missing ID and an ID no longer in the database end
     * the call with only a log entry, so no notification is shown.
     */
    public void handleBroadcastReceiver(Context context, Intent intent) {
        long appointmentID = intent.getLongExtra("ID", -1);
        Log.d(TAG, "onReceive: Appointment ID: " + appointmentID);
        if (appointmentID == -1) {
            Log.e(TAG, "onReceive: Invalid ID, Skip ...");
            return;
        }
        NataDB db = new NataDB(context);
        AppointmentBase appointment = db.appointmentGetByID(appointmentID);
        if (appointment == null) {
            Log.e(TAG, "onReceive: Appointment with ID: " + appointmentID + " NOT Found, Skip ...");
            return;
        }
        boolean rtl = NataGeneralParams.getInstance(context).isRTL();
        String message = appointment.toDayDisplayString(context, true, rtl).toString();
        Log.d(TAG, "onReceive: message: " + message);

        // These extras let CalendarActivity open the day view at the appointment's start time with
        // that appointment identified.
        Intent i = new Intent(context.getApplicationContext(), CalendarActivity.class);
        i.putExtra("AppointmentID", appointment.getID());
        i.putExtra("Date", appointment.getStartTimeMillis());
        i.putExtra("ViewType", CalendarViewType.DAY);

        NataNotification.notifyUser(context, NataNotification.NotificationEnum.APPOINTMENT_NOTIFICATION, i, message);
    }

    public static AppointmentNotificationManager getInstance() {
        return InstanceHolder.instance;
    }

    private boolean isNotificationEnabled(Context context) {
        return NataGeneralParams.getInstance(context).isNotificationEnable();
    }

    /**
     * Schedules only when notifications are enabled both globally and on the appointment;
     * otherwise the same call cancels the alarm for it.
     */
    void scheduleNotification(Context context, AppointmentBase appointment) {
        scheduleNotification(context, appointment, isNotificationEnabled(context) && appointment.isEnableNotification());
    }

    @SuppressWarnings("SameParameterValue")
    public void scheduleAllNotifications(Context context, boolean isSchedule) {
        // The database read and the alarm calls run on a new thread, so this method returns before
        // any scheduling is done and gives no completion signal.
        new Thread(() -> {
            NataDB db = new NataDB(context);

            List<AppointmentBase> list = db.appointmentsGetWithNotification();

            for (AppointmentBase appointment : list) {
                scheduleNotification(context, appointment, isSchedule);
            }
        }).start();
    }

    public void scheduleNotification(Context context, AppointmentBase appointment, boolean isSchedule) {
        Intent AlarmIntent = new Intent(context, NataBroadcastReceiver.class);

        // The intent and request code are built the same way in both branches, from the
        // appointment ID alone, so scheduling and cancelling one appointment pass identical
        // arguments.
        int reqCode = (int) appointment.getID();

        AlarmIntent.setAction("APPOINTMENT_NOTIFICATION_ACTION");
        AlarmIntent.putExtra("ID", appointment.getID());

        if (!isSchedule) {
            NataAlarmManager.cancel(context, AlarmIntent, reqCode);
        } else {
            long notificationTime = calcNotificationTime(context, appointment);

            long now = System.currentTimeMillis();
            // A time already passed is dropped rather than set, e.g. a 15-minute reminder for an
            // appointment starting in 10 minutes.
            if (now > notificationTime) {
                Log.w(TAG, "scheduleNotification: notificationTime is in the past, skip");
                return;
            }

            // The time is formatted only when debug logging is on for this tag.
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
                Log.d(TAG, "Scheduling " + AlarmIntent.getAction() + " on " + sdf.format(notificationTime) + " for " + appointment.toString());
            }

            NataAlarmManager.setRtcWakeup(context, AlarmIntent, reqCode, notificationTime);
        }
    }

    private long calcNotificationTime(Context context, AppointmentBase appointment) {
        int minutes;

        // The all-day setting is in hours from the day's midnight, so its sign decides the
        // direction. The timed setting is negated so the alarm fires before the start: 15 gives
        // start minus 900000 ms.
        if (appointment.isAllDay()) {
            minutes = NataGeneralParams.getInstance(context).getNotificationMinutesBeforeAllDay() * 60;
        } else {
            minutes = NataGeneralParams.getInstance(context).getNotificationMinutesBefore() * -1;
        }

        Log.d(TAG, "calcNotificationTime: " + minutes + " Minutes Before");

        return appointment.getStartTimeMillis() + minutesToMillis(minutes);
    }

    /**
     * Computed in int arithmetic: -15 gives -900000, and an all-day setting of 9 hours (540
     * minutes) gives 32400000.
     */
    private long minutesToMillis(int min) {
        return 1000 * 60 * min;
    }

    /**
     * The instance is created when getInstance first touches this holder class, and JVM class
     * initialisation makes that creation happen once.
     */
    private static class InstanceHolder {
        private static final AppointmentNotificationManager instance = new AppointmentNotificationManager();
    }
}

package com.dordarel.nata.manualmessages;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;

import com.dordarel.nata.R;
import com.dordarel.nata.calendar.Appointment;
import com.dordarel.nata.calendar.AppointmentBase;
import com.dordarel.nata.calendar.CalendarFragmentUtils;
import com.dordarel.nata.calendar.Treatment;
import com.dordarel.nata.clients.Client;
import com.dordarel.nata.common.NataGeneralParams;
import com.dordarel.nata.common.NataLanguage;
import com.dordarel.nata.db.NataDB;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Calendar;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Builds pre-filled appointment reminders for ManualMessagesActivity. An appointment is dropped
 * when it is not an Appointment, its client is missing, the client disallows SMS, or the client
 * has no first phone.
 */
public class ManualMessagesAppointmentReminderHelper {

    private static final String TAG = "AppointmentReminder";

    //////////
    // APIs //
    //////////

    /**
     * Creates an Intent with list of MANUAL Message with Pre-filled data for sending Messages to next days appointments.
     *
     * @param context Context to use.
     * @param db      NataDB to use.
     * @return Intent object with list of MANUAL Message or null.
     */
    @Nullable
    public static Intent createAppointmentsNotificationMessageIntent(Context context, NataDB db) {
    // Get need params.
    Log.i(TAG, "createAppointmentsNotificationMessageIntent ...");
    NataGeneralParams appParams = NataGeneralParams.getInstance(context);
    int nextAppointmentsDays = appParams.getAppointmentsReminderDaysBefore();
    NataLanguage mainLanguage = appParams.getLanguage();

    // Get need Calendar and Date params.
    Calendar calendarInstance = Calendar.getInstance();
    // The target day is today plus the reminder-days setting. With a setting of 1 on the 10th, the
    // 11th is selected. Calendar.add rolls over month and year ends.
    calendarInstance.add(Calendar.DAY_OF_YEAR, nextAppointmentsDays);
    // The title date uses the app language. Each message uses the client's own language or the
    // reminder language.
    String nextDateString = getDateString(context, mainLanguage, calendarInstance);

    ArrayList<ManualMessageContent> manualMessageContentList = createAppointmentsNotificationMessageContentList(context, db, calendarInstance);
    // Returning null instead of an Intent with an empty list lets the caller skip opening the
    // screen.
    if (manualMessageContentList.isEmpty()) {
        Log.i(TAG, "manualMessageContentList is empty, skip.");
        return null;
    }
    Intent intent = new Intent(context, ManualMessagesActivity.class);
    Bundle bundle = new Bundle();
    String title = context.getString(R.string.manual_messages_sender_appointments_reminder_title) + "\n" + nextDateString;
    Log.i(TAG, "title:\n" + title);
    bundle.putSerializable(ManualMessagesActivity.MESSAGE_LIST_KEY, new ManualMessagesData(title, manualMessageContentList));
    intent.putExtras(bundle);
    return intent;
}

    //////////////////////
    // Internal Methods //
    //////////////////////

    /**
     * Creates an list of Manual Message Content with Pre-filled data for sending Messages to next days appointments.
     *
     * @param context  Context to use.
     * @param db       NataDB to use.
     * @param calendar Calendar day to use.
     * @return ArrayList of type ManualMessageContent.
     */
    private static ArrayList<ManualMessageContent> createAppointmentsNotificationMessageContentList(Context context, NataDB db, Calendar calendar) {
        ArrayList<ManualMessageContent> manualMessageContentList = new ArrayList<>();

        // Load appointments.
        long nextDayStartTimeMillis = CalendarFragmentUtils.getStartOfDayMillis(calendar);
        // The query spans the whole target day, from its start to its end in milliseconds.
        long nextDayEndTimeMillis = CalendarFragmentUtils.getEndOfDayMillis(calendar);

        // Pre-filter messages list.
        ManualMessageContent oneManualMessageContent;
        for (AppointmentBase oneAppointmentBase : db.appointmentGet(nextDayStartTimeMillis, nextDayEndTimeMillis, true).getAppointmentList()) {
            oneManualMessageContent = appointmentToManualMessageContent(context, db, oneAppointmentBase);
            // Rows that fail conversion are dropped, so the list can be shorter than the day's
            // appointments, or empty.
            if (oneManualMessageContent == null)
                continue;
            manualMessageContentList.add(oneManualMessageContent);
        }

        return manualMessageContentList;
    }

    /**
     * Convert a Nata Appointment into a Manual Message Content,
     * Checks if client allows SMS and has valid FIRST phone number,
     * Load the client first phone if client found.
     *
     * @param context         Context to use.
     * @param db              NataDB to use.
     * @param oneAppointmentBase Appointment to use.
     * @return New ManualMessageContent object if OK, null otherwise.
     */
    @Nullable
    public static ManualMessageContent appointmentToManualMessageContent(Context context, NataDB db, AppointmentBase oneAppointmentBase) {
        return appointmentToManualMessageContent(context, db, oneAppointmentBase, true);
    }

    /**
     * Convert a Nata Appointment into a Manual Message Content,
     * Checks if client allows SMS and has valid FIRST phone number,
     * Load the client first phone if client found.
     *
     * @param context         Context to use.
     * @param db              NataDB to use.
     * @param oneAppointmentBase Appointment to use.
     * @param shouldMessageContainReminderDays true to set the messages with the Reminder Days setting, false to always use the full appointment date.
     * @return New ManualMessageContent object if OK, null otherwise.
     */
    @Nullable
    public static ManualMessageContent appointmentToManualMessageContent(Context context, NataDB db, AppointmentBase oneAppointmentBase, boolean shouldMessageContainReminderDays) {
        // The cast to Appointment below depends on this check.
        if (!Appointment.isNataAppointment(oneAppointmentBase)) {
            Log.e(TAG, "NOT Nata Appointment, Skipping ...");
            return null;
        }

        NataGeneralParams appParams = NataGeneralParams.getInstance(context);
        int nextAppointmentsDays = appParams.getAppointmentsReminderDaysBefore();
        boolean isRTL = appParams.isRTL();
        // This is the reminder language, which differs from the app language used for the title.
        NataLanguage mainLanguage = appParams.getAppointmentsReminderLanguage();

        Appointment nataAppointment = ((Appointment) oneAppointmentBase);
        CharSequence treatmentsString = nataAppointment.toDayDisplayString(context, true, isRTL);
        String display = treatmentsString.toString();
        long clientID = nataAppointment.getClientID();
        // The client lookup receives true only when both GET_ACCOUNTS and READ_CONTACTS are
        // granted.
        boolean permit = EasyPermissions.hasPermissions(context, Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS);
        Client client = db.clientsGetByID(context, permit, clientID);
        if (client == null) {
            Log.e(TAG, "Client with ID: " + clientID + " NOT Found, Skipping ...");
            return null;
        } else if (!client.isAllowSMS()) {
            Log.i(TAG, "Client : " + client.getFullName() + " Doesn't Allow Sending SMS, Skipping ...");
            return null;
        }
        // Only the first phone number is checked and used.
        if (client.getFirstPhone().length() == 0) {
            Log.e(TAG, "Client : " + client.getFullName() + " Has NO Phone Number, Skipping ...");
            return null;
        }

        // A per-client reminder language overrides the app-wide one. Null means the client has no
        // override.
        NataLanguage lang = client.getAppointmentsReminderLanguage(context);
        if (lang == null)
            lang = mainLanguage;

        // -1 matches neither 0 nor 1 in createAppointmentReminderMessage, so the full appointment
        // date is written.
        if (!shouldMessageContainReminderDays)
            nextAppointmentsDays = -1;
        String phoneNumber = client.getFirstPhone();
        String content = createAppointmentReminderMessage(context, lang, nataAppointment, nextAppointmentsDays);
        // The RTL flag comes from the app setting, not from the message language.
        return new ManualMessageContent(clientID, phoneNumber, display, content, isRTL);
    }

    /*
     * Creates the Next Appointment Reminder message for the given appointment.
     */
    public static String createAppointmentReminderMessage(Context context, NataLanguage lang, Appointment appointment, int nextAppointmentsDays) {

        NataGeneralParams appParams = NataGeneralParams.getInstance(context);

        // App Params.
        String companyName = appParams.getCompanyName();
        String startMessage = lang.getString(context, R.string.calendar_appointment_reminder);
        String confirmArrivalMessage = lang.getString(context, R.string.calendar_appointment_reminder_confirm_arrival);

        String appointmentStartTimeStr = appointment.getTimeStr();
        String dayDisplayStr = null;
        // 0 gives the word for today and 1 the word for tomorrow. Any other value, including -1,
        // gives "weekday, day month year" for the appointment's start.
        switch (nextAppointmentsDays) {
            case 0:
                dayDisplayStr = lang.getString(context, R.string.calendar_today);
                break;
            case 1:
                dayDisplayStr = lang.getString(context, R.string.calendar_tomorrow);
                break;
            default:
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(appointment.getStartTimeMillis());
                dayDisplayStr = getDateString(context, lang, c);
                break;
        }

        // Order of lines: company name (when set), greeting, "day at time", then one line per
        // treatment, then an optional blank line and the confirm-arrival request.
        String message = (Strings.isNullOrEmpty(companyName) ? "" : companyName + "\n") +
                startMessage + "\n" +
                dayDisplayStr + " " + lang.getString(context, R.string.calendar_appointment_reminder_at) + " " + appointmentStartTimeStr + "\n";

        // Treatments.
        for (Treatment treatment : appointment.getTreatments()) {
            // Treatment names are trimmed so stray spaces do not pad their lines.
            message += treatment.getName().trim() + "\n";
        }

        // Add notification line.
        if (appParams.isAppointmentsReminderConfirmArrival())
            message += "\n" + confirmArrivalMessage;

        // Trimming removes the trailing newline left by the last treatment or the time line when
        // no confirm line is added.
        message = message.trim();

        return message;
    }

    /**
     * Generates readable date from the given Calendar date.
     *
     * @param context  Context to use.
     * @param language NataLanguage language to use.
     * @param calendar Calendar day to use.
     * @return Date string.
     */
    private static String getDateString(Context context, NataLanguage language, Calendar calendar) {
        int mDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        int mYear = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is 0-based and is passed to getMonthString unchanged. DAY_OF_MONTH and
        // YEAR are printed as numbers.
        int mMonth = calendar.get(Calendar.MONTH);
        String day = CalendarFragmentUtils.getWeekDay(context, language, calendar.get(Calendar.DAY_OF_WEEK));
        return day + ", " + mDayOfMonth + " " + CalendarFragmentUtils.getMonthString(context, language, mMonth) + " " + mYear;
    }

}

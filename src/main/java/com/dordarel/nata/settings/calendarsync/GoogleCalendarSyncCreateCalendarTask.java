/*
 * Creates a new Google calendar with the given name off the UI thread and adds it to both calendar
 * adapters when done. The time zone is taken from the account's primary calendar as reported by
 * the combo adapter, with a fixed fallback zone. A failure is stored in lastError and the task
 * cancels itself, so onCancelled runs instead of onPostExecute and the base class reports the
 * error. Both paths re-enable the activity's controls.
 */
package com.dordarel.nata.settings.calendarsync;

import android.util.Log;

import com.google.api.services.calendar.model.Calendar;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Create calendar on it's separate thread
 */
class GoogleCalendarSyncCreateCalendarTask extends GoogleCalendarSyncRequestTask<Calendar> {

    private static final String TAG = "CalendarCreateTask";
    private final GoogleCalendarSyncConfigActivity googleCalendarSyncConfigActivity;
    private final String calendarName;
    private final GoogleCalendarSyncCalendarsComboAdapter calendarsComboAdapter;
    private final GoogleCalendarSyncAdditionalAdapter additionalCalendarsAdapter;

    GoogleCalendarSyncCreateCalendarTask(
            GoogleCalendarSyncConfigActivity googleCalendarSyncConfigActivity,
            String account,
            String calendarName,
            GoogleCalendarSyncCalendarsComboAdapter calendarsComboAdapter,
            GoogleCalendarSyncAdditionalAdapter additionalCalendarsAdapter)
            throws GeneralSecurityException, IOException {
        super(googleCalendarSyncConfigActivity, account);
        this.googleCalendarSyncConfigActivity = googleCalendarSyncConfigActivity;
        this.calendarName = calendarName;
        this.calendarsComboAdapter = calendarsComboAdapter;
        this.additionalCalendarsAdapter = additionalCalendarsAdapter;
    }

    /**
     * Background task to call Google Calendar API.
     *
     * @param params no parameters needed for this task.
     */
    @Override
    protected Calendar doInBackground(Void... params) {
        try {
            String timeZone = calendarsComboAdapter.getPrimaryTimeZone();
            // A null or empty primary zone falls back to a fixed zone, so the insert always
            // carries one.
            if (timeZone == null || timeZone.isEmpty()) {
                timeZone = "America/Los_Angeles";
            }
            Calendar calendar = new Calendar();
            calendar.setSummary(calendarName);
            calendar.setTimeZone(timeZone);
            // The returned calendar is the server's copy, which includes the ID the adapters
            // store.
            return service.calendars().insert(calendar).execute();
        } catch (Exception e) {
            Log.e(TAG, ":", e);
            lastError = e;
            // cancel(true) sends completion to onCancelled instead of onPostExecute.
            cancel(true);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Calendar calendar) {
        super.onPostExecute(calendar);
        calendarsComboAdapter.addCalendar(calendar);
        additionalCalendarsAdapter.addCalendar(calendar);
        googleCalendarSyncConfigActivity.enableControls(true);
    }

    @Override
    protected void onCancelled(Calendar calendar) {
        // Calls the base class's no-argument onCancelled, which turns lastError into a Play
        // Services dialog, an authorization intent or a log line.
        super.onCancelled();
        googleCalendarSyncConfigActivity.enableControls(true);
    }
}

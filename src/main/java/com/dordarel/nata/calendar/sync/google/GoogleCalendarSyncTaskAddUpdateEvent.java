/*
 * Pushes one local appointment to the app's own Google sync calendar, as a new event when isAdd is
 * true and as an update otherwise. The constructor runs initParams and looks up the sync calendar
 * with getNataSyncCalendar, and starts the task only when both succeed. doInBackground returns the
 * Event from addEvent or updateEvent, or null when there is no calendar or the request fails.
 */
package com.dordarel.nata.calendar.sync.google;

import android.content.Context;
import android.util.Log;

import com.google.api.services.calendar.model.Event;
import com.dordarel.nata.calendar.AppointmentBase;

import java.io.IOException;
import java.security.GeneralSecurityException;

class GoogleCalendarSyncTaskAddUpdateEvent extends GoogleCalendarSyncTaskBase<Event> {
    private static final String TAG = "SyncAddUpdateEventTask";

    private final boolean isAdd;
    private final AppointmentBase appointment;
    /**
     * Not final because it is assigned after the initParams check, and it stays null when that
     * check fails or no sync calendar is found.
     */
    private GoogleCalendarSyncData calendarData;

    GoogleCalendarSyncTaskAddUpdateEvent(Context context, AppointmentBase appointment, boolean isAdd) throws GeneralSecurityException, IOException {
        super(context);
        this.appointment = appointment;
        this.isAdd = isAdd;

        if (!initParams()) {
            return;
        }

        calendarData = getNataSyncCalendar();
        if (calendarData == null) {
            return;
        }
        execute();
    }

    @Override
    protected Event doInBackground(Void... params) {
        // Guard for a null calendar; the constructor already skips execution in that case.
        if (calendarData == null) {
            return null;
        }

        try {
            if (isAdd) {
                return addEvent(calendarData, appointment);
            } else {
                return updateEvent(calendarData, appointment);
            }
        } catch (Exception e) {
            Log.e(TAG, ": ", e);
            cancel(true);
        }
        return null;
    }
}

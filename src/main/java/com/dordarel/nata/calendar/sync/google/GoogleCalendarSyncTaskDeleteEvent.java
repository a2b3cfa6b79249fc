/*
 * Deletes one appointment's event from the Nata sync calendar in the background, addressed by the
 * appointment UUID. The constructor runs initParams and starts the task only when that succeeds
 * and a Nata sync calendar exists; otherwise nothing runs.
 */
package com.dordarel.nata.calendar.sync.google;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.security.GeneralSecurityException;

class GoogleCalendarSyncTaskDeleteEvent extends GoogleCalendarSyncTaskBase<Void> {
    private static final String TAG = ("SyncDeleteEventTask");

    final private String appointmentUUID;
    private GoogleCalendarSyncData calendarData;

    GoogleCalendarSyncTaskDeleteEvent(Context context, String appointmentUUID ) throws GeneralSecurityException, IOException {
        super(context);
        this.appointmentUUID = appointmentUUID;
        if( initParams() ) {
          calendarData = getNataSyncCalendar();
          if (calendarData != null) {
            execute();
          }
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        if(calendarData == null) return null;

        try {
            cancelEvent(calendarData, appointmentUUID);
        } catch( Exception e ) {
            Log.e(TAG, ": ", e);
            // Marks the task cancelled, so AsyncTask calls onCancelled instead of onPostExecute.
            cancel(true);
        }
        return null;
    }
}

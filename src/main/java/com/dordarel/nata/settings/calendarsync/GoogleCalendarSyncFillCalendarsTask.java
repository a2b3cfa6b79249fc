/*
 * Fetches the signed-in account's calendar list off the UI thread and loads it into both the
 * main-calendar spinner adapter and the additional-calendars adapter. A non-empty list marks the
 * account ready and enables every control. A null or empty list resets both adapters and leaves
 * only the account controls usable. Either way the settings scroll view returns to the top. On
 * failure the error is kept in lastError and the task cancels itself, so the base class can show a
 * Play Services dialog, start the authorization intent or log it.
 */
package com.dordarel.nata.settings.calendarsync;

import android.util.Log;
import android.widget.ScrollView;

import com.google.api.services.calendar.model.CalendarList;
import com.google.api.services.calendar.model.CalendarListEntry;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.List;

/**
 * fill calendars Combo Box
 */
class GoogleCalendarSyncFillCalendarsTask
        extends GoogleCalendarSyncRequestTask<List<CalendarListEntry>> {

    private static final String TAG = "CalendarSyncConfig";
    private final GoogleCalendarSyncConfigActivity googleCalendarSyncConfigActivity;
    private final GoogleCalendarSyncCalendarsComboAdapter calendarsAdapter;
    private final GoogleCalendarSyncAdditionalAdapter additionalCalendarsAdapter;
    private final ScrollView layoutScrollView;

    GoogleCalendarSyncFillCalendarsTask(GoogleCalendarSyncConfigActivity
                                                googleCalendarSyncConfigActivity,
                                        String account,
                                        GoogleCalendarSyncCalendarsComboAdapter calendarsAdapter,
                                        GoogleCalendarSyncAdditionalAdapter additionalCalendarsAdapter,
                                        ScrollView layoutScrollView)
            throws GeneralSecurityException, IOException {
        super(googleCalendarSyncConfigActivity, account);
        this.googleCalendarSyncConfigActivity = googleCalendarSyncConfigActivity;
        this.calendarsAdapter = calendarsAdapter;
        this.additionalCalendarsAdapter = additionalCalendarsAdapter;
        this.layoutScrollView = layoutScrollView;
    }

    /**
     * Background task to call Google Calendar API.
     *
     * @param params no parameters needed for this task.
     */
    @Override
    protected List<CalendarListEntry> doInBackground(Void... params) {
        try {
            CalendarList calendarsList = service.calendarList().list().execute();
            // A null item list is handled in onPostExecute the same way as an empty one.
            return calendarsList.getItems();
        } catch (Exception e) {
            Log.e(TAG, ":", e);
            lastError = e;
            cancel(true);
            // enableControlsAccountOnly posts its work through runOnUiThread, so it can be called
            // here on the worker thread.
            googleCalendarSyncConfigActivity.enableControlsAccountOnly();
            return null;
        }
    }

    @Override
    protected void onPostExecute(List<CalendarListEntry> entries) {
        // Resets to the placeholder selection so the spinner does not keep calendars from an
        // earlier account.
        if (entries == null || entries.size() == 0) {
            Log.w(TAG, "No results returned.");
            calendarsAdapter.init();
            calendarsAdapter.selectNotSelected();
            additionalCalendarsAdapter.init();
            googleCalendarSyncConfigActivity.enableControlsAccountOnly();
        } else {
            calendarsAdapter.updateCalendarList(entries);
            additionalCalendarsAdapter.updateCalendarList(entries);
            // This is the only place readiness is set to true, after both adapters hold the new
            // list.
            googleCalendarSyncConfigActivity.setGoogleCalendarReady(true);
            googleCalendarSyncConfigActivity.enableControls(true);
        }
        // Runs on both branches, since the list change can alter the layout height.
        layoutScrollView.smoothScrollTo(0, 0);
    }

    @Override
    protected void onCancelled(List<CalendarListEntry> result) {
        // AsyncTask's onCancelled with a result falls through to the no-argument onCancelled,
        // where the base class reports lastError.
        super.onCancelled(result);
        Log.w(TAG, "onCancelled,Is Debug? if so, Not supported yet, try release.");
    }
}

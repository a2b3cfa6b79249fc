/*
 * A single shared instance runs Google Calendar sync for the app. addEvent and updateEvent build a
 * GoogleCalendarSyncTaskAddUpdateEvent, and deleteEvent builds a
 * GoogleCalendarSyncTaskDeleteEvent. syncNataWithGoogleCalendar builds a GoogleCalendarSyncTask
 * over a window that runs from the start of the day 60 days back to the end of the day 365 days
 * ahead. That task reports local changes through notifyChangeListeners, which passes them to the
 * registered listeners. pausePeriodicSync sets a flag that syncNataWithGoogleCalendar reads,
 * together with the time of the last resume, to decide whether to skip a run.
 */
package com.dordarel.nata.calendar.sync.google;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.dordarel.nata.calendar.AppointmentBase;
import com.dordarel.nata.calendar.CalendarFragmentUtils;
import com.dordarel.nata.common.NataActivity;
import com.dordarel.nata.common.NataGeneralParams;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class GoogleCalendarSync {
    private static final String TAG = "GoogleCalendarSync";

    private static final int NUMBER_OF_DAYS_IN_PAST = 60;
    private static final int NUMBER_OF_DAYS_IN_FUTURE = 365;

    /**
     * An AtomicBoolean, so a write from one thread is seen by reads on another.
     */
    private final AtomicBoolean pauseSync;
    private final List<IGoogleCalendarSyncChangeListener> listenersList;
    /**
     * Holds the time of the most recent resume. It stays zero until the first resume, so a paused
     * sync measures the elapsed time from the epoch and skips.
     */
    private long lastResumeMillis;

    private GoogleCalendarSync() {
        pauseSync = new AtomicBoolean(false);
        // Copy-on-write, so notifyChangeListeners iterates a snapshot, and a listener may add or
        // remove listeners during a callback without a ConcurrentModificationException.
        listenersList = new CopyOnWriteArrayList<>();
        lastResumeMillis = 0L;
    }

    public void pausePeriodicSync(boolean pause) {
        pauseSync.set(pause);
        Log.d(TAG, "pausePeriodicSync - Sync is " + (pause ? "Paused" : "Resumed"));
        if (!pause) {
            // Only a resume records a time. Pausing keeps the previous value, and the grace check
            // in syncNataWithGoogleCalendar measures from it.
            lastResumeMillis = System.currentTimeMillis();
        }
    }

    public static GoogleCalendarSync getInstance() {
        return SettingsGoogleCalendarSyncHolder.INSTANCE;
    }


    public void addGoogleCalendarChangeListener(IGoogleCalendarSyncChangeListener googleSyncChangeListener) {
        // Duplicate registrations, judged by equals, are ignored, so each listener gets one
        // callback per event.
        if (!listenersList.contains(googleSyncChangeListener)) {
            listenersList.add(googleSyncChangeListener);
        }
    }

    public void removeGoogleCalendarChangeListener(IGoogleCalendarSyncChangeListener googleSyncChangeListener) {
        listenersList.remove(googleSyncChangeListener);
    }

    /**
     * Listeners are called in registration order on the calling thread, which for the periodic
     * sync is the task's doInBackground. An exception from one listener stops the loop and reaches
     * the caller.
     */
    void notifyChangeListeners(GoogleCalendarSyncChangeEvent googleSyncChangeEvent) {
        for (IGoogleCalendarSyncChangeListener changeListener : listenersList) {
            changeListener.googleCalendarChanged(googleSyncChangeEvent);
        }
    }

    public void addEvent(Context context, AppointmentBase appointment) throws GeneralSecurityException, IOException {
        GoogleCalendarSyncTaskAddUpdateEvent task = new GoogleCalendarSyncTaskAddUpdateEvent(context, appointment, true);
    }

    public void updateEvent(Context context, AppointmentBase appointment) throws GeneralSecurityException, IOException {
        GoogleCalendarSyncTaskAddUpdateEvent task = new GoogleCalendarSyncTaskAddUpdateEvent(context, appointment, false);
    }

    public void deleteEvent(Context context, String eventId) throws GeneralSecurityException, IOException {
        GoogleCalendarSyncTaskDeleteEvent task = new GoogleCalendarSyncTaskDeleteEvent(context, eventId);
    }

    public void syncNataWithGoogleCalendar(Context context) {
        // While paused, a sync still runs if the last resume is more recent than one sync
        // interval. Example: with an interval of 900000 ms and a resume 600000 ms ago, 600000 >
        // 900000 is false, so the sync continues.
        if (pauseSync.get()) {
            long intervalMillis = NataGeneralParams.getInstance(context).getCalendarSyncInterval();
            if (System.currentTimeMillis() - lastResumeMillis > intervalMillis) {
                Log.d(TAG, "syncNataWithGoogleCalendar - Paused, Skip ...");
                return;
            }
            Log.d(TAG, "syncNataWithGoogleCalendar - There ware a resume, continue.");
        }

        Log.i(TAG, "syncNataWithGoogleCalendar");
        long longTime = System.currentTimeMillis();
        Calendar startCalendar = Calendar.getInstance();
        // 60 days = 5,184,000,000 ms, above the int range. ONE_DAY_IN_MILLIS is long, so the
        // product is long too. The window starts at the start of that day.
        startCalendar.setTimeInMillis(longTime - (NUMBER_OF_DAYS_IN_PAST * NataActivity.ONE_DAY_IN_MILLIS));
        long startMillis = CalendarFragmentUtils.getStartOfDayMillis(startCalendar);
        Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTimeInMillis(longTime + (NUMBER_OF_DAYS_IN_FUTURE * NataActivity.ONE_DAY_IN_MILLIS));
        long endMillis = CalendarFragmentUtils.getEndOfDayMillis(endCalendar);

        // Setup failures from the task constructor are logged and swallowed, so the caller sees no
        // exception.
        try {
            GoogleCalendarSyncTask task = new GoogleCalendarSyncTask(this, context, startMillis, endMillis);
        } catch (GeneralSecurityException | IOException e) {
            Log.e(TAG, "Failed in GoogleCalendarSyncTask: ", e);
        }
    }

    static boolean isGooglePlayServicesAvailable(Context context) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(context);
        // Any status other than SUCCESS, such as missing or outdated Play services, yields false.
        return (connectionStatusCode == ConnectionResult.SUCCESS);
    }

    /**
     * Holder idiom: the JVM initializes this class, and so creates INSTANCE, exactly once, on the
     * first getInstance call, without explicit locking.
     */
    private static final class SettingsGoogleCalendarSyncHolder {
        private static final GoogleCalendarSync INSTANCE = new GoogleCalendarSync();
    }
}

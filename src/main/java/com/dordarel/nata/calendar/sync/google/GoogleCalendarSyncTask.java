/*
 * Runs a two-way sync between local appointments and Google Calendar events for every calendar in
 * calendarDataHashMap, within the window passed in. The constructor starts the task only with
 * GET_ACCOUNTS permission and a successful initParams. syncCalendar pages each calendar's events
 * and skips the calendar when the run is not the day's first and neither etag nor database
 * changed. Otherwise doSync pairs appointments with events by key and queues writes in
 * SyncAppointmentGoogle, then SyncAppointmentNata. The total number of operations drives a user
 * notification.
 */
package com.dordarel.nata.calendar.sync.google;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.Events;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.dordarel.nata.R;
import com.dordarel.nata.analytics.NataAnalytics;
import com.dordarel.nata.calendar.Appointment;
import com.dordarel.nata.calendar.AppointmentBase;
import com.dordarel.nata.common.NataNotification;
import com.dordarel.nata.db.NataDB;
import com.dordarel.nata.menu.MenuActivityPhone;
import com.dordarel.nata.menu.MenuActivityTablet;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import pub.devrel.easypermissions.EasyPermissions;

class GoogleCalendarSyncTask extends GoogleCalendarSyncTaskBase<Void> {
    private static final String TAG = "GoogleCalendarSyncTask";

    private static final String SYNC_PREFERENCES_NAME = "NataCalendarSyncPreferences";
    /**
     * Holds the window start of the last completed run. Because that start is the beginning of a
     * day 60 days back, it moves once per local day, which isFirstSyncToday detects.
     */
    private static final String SYNC_PREFERENCES_START_TIME = "StartSyncTimeMillis";
    /**
     * Day of month of the last analytics event, stored as a long.
     */
    private static final String SYNC_PREFERENCES_CURRENT_MONTH_DAY = "CurrentMonthDay";

    private final long startMillis;
    private final long endMillis;
    private final GoogleCalendarSync googleCalendarSync;
    /**
     * True only while doInBackground runs.
     */
    private final AtomicBoolean duringSync;

    GoogleCalendarSyncTask(GoogleCalendarSync googleCalendarSync, Context context, long startMillis, long endMillis) throws GeneralSecurityException, IOException {
        super(context);
        this.duringSync = new AtomicBoolean(false);
        this.googleCalendarSync = googleCalendarSync;
        this.startMillis = startMillis;
        this.endMillis = endMillis;

        // Without GET_ACCOUNTS, or if initParams fails, the task is built but never executed.
        if (!EasyPermissions.hasPermissions(context, Manifest.permission.GET_ACCOUNTS)) {
            Log.i(TAG, "GoogleCalendarSyncTask: No Permissions to GET_ACCOUNTS, Skip.");
        } else if (initParams()) {
            execute();
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        int handledEvents = 0;

        try {
            duringSync.set(true);
            Collection<GoogleCalendarSyncData> calendarDataList = calendarDataHashMap.values();
            for (GoogleCalendarSyncData calendarData : calendarDataList) {
                // Calendars are handled one after another. syncCalendar catches its own exceptions
                // and returns 0, and this loop does not check for cancellation, so one failing
                // calendar does not stop the rest.
                handledEvents += syncCalendar(calendarData);
            }
            // Recorded after all calendars, including any that failed, so later runs today may
            // take the etag shortcut.
            setSyncedToday();

            // The user is notified only when at least one operation was counted, with the total as
            // the count.
            if (handledEvents > 0) {
                NataNotification.notifyUser(context, NataNotification.NotificationEnum.SYNC_GOOGLE_CALENDAR,
                        context.getResources().getBoolean(R.bool.isTablet) ? MenuActivityTablet.class : MenuActivityPhone.class, handledEvents);
            }
        } finally {
            // Reset in finally, so the flag clears even if a calendar sync or the notification
            // throws.
            duringSync.set(false);
        }

        return null;
    }

    private boolean isFirstSyncToday() {
        SharedPreferences preferences = context.getSharedPreferences(SYNC_PREFERENCES_NAME, Context.MODE_PRIVATE);
        long dayStartMillis = preferences.getLong(SYNC_PREFERENCES_START_TIME, 0);
        // True when nothing is stored or the stored start differs from this run's. Example:
        // yesterday's run stored the start of day D-60. Today's window starts at D-59, so the
        // values differ and the full fetch runs.
        return dayStartMillis == 0 || dayStartMillis != startMillis;
    }

    private void setSyncedToday() {
        SharedPreferences preferences = context.getSharedPreferences(SYNC_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(SYNC_PREFERENCES_START_TIME, startMillis);
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.apply();
    }

    private int syncCalendar(GoogleCalendarSyncData calendarData) {
        long beforeTime = System.currentTimeMillis();

        try {
            // Stays null until the first page that passes the skip check. Items from later pages
            // are appended to the first page's item list.
            List<Event> eventList = null;
            Log.i(TAG, "syncCalendar: " + calendarData.getCalendarName());
            DateTime start = new DateTime(startMillis);
            DateTime end = new DateTime(endMillis);

            // The formatter is built only when debug logging is enabled for this tag.
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
                Log.d(TAG, "Sync Start Time: " + formatter.format(startMillis));
                Log.d(TAG, "Sync End Time:   " + formatter.format(endMillis));
            }

            // The first page holds a single event, so an unchanged etag can be detected cheaply
            int maxResults = 1;
            String eventsEtag;
            String nextPageToken = null;
            // Paging loop. The first request asks for one event. After that the page size rises to
            // 250, and the page token drives further requests until none is returned.
            do {
                // singleEvents expands recurring series into separate instances, which startTime
                // ordering requires. showDeleted also returns cancelled events, so deletions in
                // Google can be matched against local appointments in doSync.
                Events events = service.events().list(calendarData.getCalendarID())
                        .setMaxResults(maxResults)
                        .setTimeMax(end)
                        .setTimeMin(start)
                        .setOrderBy("startTime")
                        .setSingleEvents(true)
                        .setShowDeleted(true)
                        .setPageToken(nextPageToken)
                        .execute();

                eventsEtag = events.getEtag();
                long lastSize = System.currentTimeMillis() - beforeTime;
                Log.d(TAG, "eventsEtag: " + eventsEtag + " (Page Size " + maxResults + "): " + (lastSize / 1000) + " Seconds");
                // Checked on every page, not only the first. When this is not the day's first run
                // and both the database timestamp and this page's etag match, the calendar is
                // skipped with 0 operations, and the finally block still runs.
                if (!isFirstSyncToday() && !calendarData.isNeedToSync(eventsEtag)) {
                    return 0;
                } else if (eventList == null) {
                    eventList = events.getItems();
                } else {
                    eventList.addAll(events.getItems());
                }

                // The token is null only right after the first page, because later iterations
                // carry one, so page sizes run 1, 250, 250 and so on.
                if (nextPageToken == null) {
                    maxResults = 250;
                }
                nextPageToken = events.getNextPageToken();
            } while (nextPageToken != null);
            // Only the etag of the last page read is kept, and it is stored before doSync runs.
            calendarData.setEventsEtag(eventsEtag);
            int numEvents = doSync(calendarData, eventList);
            // Runs only after doSync returns. sendAnalyticsEvent itself limits sending to a change
            // in the day of month.
            sendAnalyticsEvent();
            return numEvents;
        } catch (Exception e) {
            Log.e(TAG, ": ", e);
            cancel(true);
        } finally {
            // Runs on every path, including skips and failures. It replaces the shared timestamp
            // that isNeedToSync compares against with the database's current one.
            dbLastUpdateMillis = new AtomicLong(NataDB.getLastUpdateTimestamp());
            long afterTime = System.currentTimeMillis();
            long futureSize = afterTime - beforeTime;
            Log.i(TAG, "doSync Finished (" + calendarData.getCalendarName() + "): " + (futureSize / 1000) + " Seconds");
        }
        return 0;
    }

    private void sendAnalyticsEvent() {
        SharedPreferences preferences = context.getSharedPreferences(SYNC_PREFERENCES_NAME, Context.MODE_PRIVATE);
        // The default of -1 never equals a day of month (1 to 31), so the first call sends the
        // event. Example: with 14 stored and today the 15th, 15 is stored and one event is sent.
        int preferencesCurrentDay = (int) preferences.getLong(SYNC_PREFERENCES_CURRENT_MONTH_DAY, -1);
        int currentCalendarDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        if (currentCalendarDay != preferencesCurrentDay) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong(SYNC_PREFERENCES_CURRENT_MONTH_DAY, currentCalendarDay);
            editor.apply();
            NataAnalytics.sendEvent(context, "BroadcastReceiver", "Sync with Google Calendar");
        }
    }

    /**
     * Matches one calendar's appointments with its events and returns the operations counted by
     * both batchers. An IOException from the Google side escapes before the local batch runs.
     */
    private int doSync(GoogleCalendarSyncData calendarData, List<Event> eventList) throws IOException {
        SyncAppointmentGoogle syncAppointmentGoogle = new SyncAppointmentGoogle(this, calendarData);
        SyncAppointmentNata syncAppointmentNata = new SyncAppointmentNata(this);
        Map<String, AppointmentBase> appointments;
        // The app's own sync calendar is matched against app-created appointments, and any other
        // calendar against external appointments tied to its ID. Keys are compared directly with
        // Google event IDs.
        if (calendarData.isNataSyncCalendar()) {
            appointments = nataDB.appointmentGetUUIDKeyNataOnly(startMillis, endMillis);
        } else {
            appointments = nataDB.appointmentGetUUIDKeyExternal(startMillis, endMillis, calendarData.getCalendarID());
        }
        Log.d(TAG, "doSync appointments size: " + appointments.size());
        Log.d(TAG, "doSync eventList size   : " + eventList.size());

        // Working copy: matched keys are removed, so whatever remains after the loop exists only
        // locally.
        Map<String, AppointmentBase> remainingAppointments = Maps.newHashMap(appointments);
        Map<String, Event> eventsMap;

        Log.d(TAG, "Start Convert eventList to eventsMap ...");
        // Only events that pass isSupportedEvent enter the map, so skipped events count as absent
        // from Google in the matching below.
        eventsMap = new HashMap<>(eventList.size());
        for (Event event : eventList) {
            if (isSupportedEvent(event)) {
                eventsMap.put(event.getId(), event);
            }
        }
        Log.d(TAG, "Convert eventList to eventsMap - Done (eventsMap size: " + eventsMap.size() + ")");

        for (String key : appointments.keySet()) {
            AppointmentBase appointment = appointments.get(key);
            if (null == appointment) {
                continue;
            }

            Event event = eventsMap.get(key);
            // Unmatched appointments stay in remainingAppointments and are handled by the add loop
            // below.
            if (null == event) {
                Log.i(TAG, "\tuuid: " + key + " NOT Found !!! ");
                continue;
            }

            // Removing the pair from both maps leaves each map holding only one-sided entries.
            remainingAppointments.remove(key);
            eventsMap.remove(key);

            long appointmentUpdateTime = appointment.getUpdateTimeMillis();
            long eventUpdateTime = event.getUpdated().getValue();

            // For app appointments the local copy wins. Any difference in update time pushes the
            // local state to Google: a cancel if the appointment is canceled, otherwise an update.
            if (Appointment.isNataAppointment(appointment)) {
                // Nata Appointment
                if (appointmentUpdateTime == eventUpdateTime) {
                    continue;
                }

                if (appointment.isCanceled()) {
                    syncAppointmentGoogle.addEventToCancel(event);
                } else {
                    syncAppointmentGoogle.addAppointment(Operation.UPDATE, appointment);
                }
            } else {
                // Foreign Appointment
                if (appointmentUpdateTime > eventUpdateTime) {
                    if (appointment.isExternal()) {
                        continue;
                    }

                    if (appointment.isCanceled()) {
                        if (!isEventCancelled(event)) {
                            syncAppointmentGoogle.addEventToCancel(event);
                        }
                    } else {
                        syncAppointmentGoogle.addAppointment(Operation.UPDATE, appointment);
                    }
                } else if (appointmentUpdateTime < eventUpdateTime) {
                    if (isEventCancelled(event)) {
                        if (!appointment.isCanceled()) {
                            syncAppointmentNata.addAppointmentToCancel(appointment);
                        }
                    } else {
                        syncAppointmentNata.addEvent(Operation.UPDATE, event);
                    }
                }
            }

            // Once either side is empty, no further key can match, so the loop ends early. The
            // leftovers are still handled below.
            if (remainingAppointments.isEmpty() || eventsMap.isEmpty()) {
                // Nothing left to match.
                break;
            }
        }

        for (String key : remainingAppointments.keySet()) {
            AppointmentBase appointment = remainingAppointments.get(key);
            // Local-only appointments that are not canceled are created in Google.
            if (appointment != null && !appointment.isCanceled()) {
                syncAppointmentGoogle.addAppointment(Operation.ADD, appointment);
            }
        }

        for (String key : eventsMap.keySet()) {
            Event event = eventsMap.get(key);
            // Google-only events that are not cancelled are created locally.
            if (event != null && !isEventCancelled(event)) {
                syncAppointmentNata.addEvent(Operation.ADD, event);
            }
        }

        // Google writes run before local writes. The Google count includes every queued call,
        // while the local count includes cancels only when they succeed.
        int googleResult = syncAppointmentGoogle.syncAll();
        int nataResult = syncAppointmentNata.syncAll(calendarData);
        return googleResult + nataResult;
    }

    private boolean isSupportedEvent(Event event) {
        long startTime = getEventStartMillis(event);
        long endTime = getEventEndMillis(event);
        // One day plus two minutes
        boolean isOneDayEvent = (endTime - startTime) <= 86520000L;
        if (!isOneDayEvent) {
            Log.d(TAG, "Skip Multi Day Event: " + event.getSummary());
            return false;
        }
        return true;
    }

    /**
     * CANCEL is not handled by addEvent or addAppointment, which only log it. Cancellations are
     * queued through addAppointmentToCancel and addEventToCancel instead.
     */
    private enum Operation {
        ADD, CANCEL, UPDATE
    }

    /**
     * Queues Google-side changes to apply to the local database. It is an inner class because
     * syncAll notifies the outer task's googleCalendarSync.
     */
    private class SyncAppointmentNata {
        private List<Event> addEventsList;
        private List<Event> updateEventsList;
        private List<AppointmentBase> cancelAppointmentList;
        private GoogleCalendarSyncTaskBase makeRequestTask;

        SyncAppointmentNata(GoogleCalendarSyncTaskBase makeRequestTask) {
            this.addEventsList = Lists.newArrayList();
            this.updateEventsList = Lists.newArrayList();
            this.cancelAppointmentList = Lists.newArrayList();
            this.makeRequestTask = makeRequestTask;
        }

        void addEvent(Operation operation, Event event) {
            switch (operation) {
                case ADD:
                    addEventsList.add(event);
                    break;
                case UPDATE:
                    updateEventsList.add(event);
                    break;

                default:
                    Log.e(TAG, "SyncAppointmentNata: Invalid Operation: " + operation);
                    break;
            }
        }

        void addAppointmentToCancel(AppointmentBase appointment) {
            cancelAppointmentList.add(appointment);
        }

        /**
         * Applies adds, then updates, then cancels. Adds and updates both go through
         * addUpdateAppointment with the change event passed in. A cancel is counted and recorded
         * only when cancelAppointment returns true. Listeners get one callback for the calendar,
         * and only if the change event holds something.
         */
        int syncAll(GoogleCalendarSyncData calendarData) {
            int opsCount = 0;
            GoogleCalendarSyncChangeEvent googleSyncChangeEvent = new GoogleCalendarSyncChangeEvent();
            Log.d(TAG, "addEventsList size: " + addEventsList.size());
            for (Event event : addEventsList) {
                this.makeRequestTask.addUpdateAppointment(calendarData, event, googleSyncChangeEvent);
                opsCount++;
            }

            Log.d(TAG, "updateEventsList size: " + updateEventsList.size());
            for (Event event : updateEventsList) {
                this.makeRequestTask.addUpdateAppointment(calendarData, event, googleSyncChangeEvent);
                opsCount++;
            }

            Log.d(TAG, "cancelAppointmentList size: " + cancelAppointmentList.size());
            for (AppointmentBase appointment : cancelAppointmentList) {
                if (this.makeRequestTask.cancelAppointment(appointment)) {
                    googleSyncChangeEvent.addToCanceledList(appointment);
                    opsCount++;
                }
            }

            if (googleSyncChangeEvent.isChanged()) {
                googleCalendarSync.notifyChangeListeners(googleSyncChangeEvent);
            }

            return opsCount;
        }
    }

    /**
     * Queues local changes to push to Google for one calendar. It is static because it needs no
     * state from the outer task.
     */
    private static class SyncAppointmentGoogle {
        List<AppointmentBase> addAppointmentList;
        List<AppointmentBase> updateAppointmentList;
        List<Event> cancelEventsList;

        GoogleCalendarSyncTaskBase makeRequestTask;
        GoogleCalendarSyncData calendarData;

        SyncAppointmentGoogle(GoogleCalendarSyncTaskBase makeRequestTask, GoogleCalendarSyncData calendarData) {
            this.addAppointmentList = Lists.newArrayList();
            this.updateAppointmentList = Lists.newArrayList();
            this.cancelEventsList = Lists.newArrayList();
            this.makeRequestTask = makeRequestTask;
            this.calendarData = calendarData;
        }

        void addEventToCancel(Event event) {
            cancelEventsList.add(event);
        }

        void addAppointment(Operation operation, AppointmentBase appointment) {
            switch (operation) {
                case ADD:
                    addAppointmentList.add(appointment);
                    break;
                case UPDATE:
                    updateAppointmentList.add(appointment);
                    break;

                default:
                    Log.e(TAG, "SyncAppointmentGoogle: Invalid Operation: " + operation);
                    break;
            }
        }

        /**
         * Runs adds, then updates, then cancels, counting each call. An IOException stops the run
         * and leaves the later queued calls unsent.
         */
        int syncAll() throws IOException {
            int opsCount = 0;
            Log.d(TAG, "addEvents size: " + addAppointmentList.size());
            for (AppointmentBase appointment : addAppointmentList) {
                this.makeRequestTask.addEvent(this.calendarData, appointment);
                opsCount++;
            }

            Log.d(TAG, "updateEvents size: " + updateAppointmentList.size());
            for (AppointmentBase appointment : updateAppointmentList) {
                this.makeRequestTask.updateEvent(this.calendarData, appointment);
                opsCount++;
            }

            Log.d(TAG, "cancelEventsList size: " + cancelEventsList.size());
            for (Event event : cancelEventsList) {
                this.makeRequestTask.cancelEvent(this.calendarData, event);
                opsCount++;
            }

            return opsCount;
        }
    }
}

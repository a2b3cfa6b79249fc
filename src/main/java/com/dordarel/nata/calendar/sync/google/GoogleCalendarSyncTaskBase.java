/*
 * Base for background tasks that sync the app's appointments with Google Calendar in both
 * directions. initParams must run first: it reads the sync settings, fills calendarDataHashMap
 * with the main calendar and any additional calendars keyed by calendar ID, checks the network and
 * Play Services, and builds the Calendar service that addEvent, updateEvent and cancelEvent call.
 * Outbound, createEvent turns an appointment into an Event whose ID is the appointment UUID, and
 * after a successful call the server's updated time is written back to the database. Inbound,
 * createAppointment maps an Event onto a new or stored appointment, which addUpdateAppointment
 * saves and records on the change event.
 */
package com.dordarel.nata.calendar.sync.google;

import android.content.Context;
import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.util.Log;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.calendar.Calendar;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventDateTime;
import com.dordarel.nata.R;
import com.dordarel.nata.calendar.Appointment;
import com.dordarel.nata.calendar.AppointmentAllDay;
import com.dordarel.nata.calendar.AppointmentAllDayExternal;
import com.dordarel.nata.calendar.AppointmentBase;
import com.dordarel.nata.calendar.AppointmentGeneral;
import com.dordarel.nata.calendar.AppointmentGeneralExternal;
import com.dordarel.nata.calendar.Treatment;
import com.dordarel.nata.common.NataActivity;
import com.dordarel.nata.common.NataGeneralParams;
import com.dordarel.nata.common.NataNetworkUtils;
import com.dordarel.nata.db.NataDB;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Subclasses pick only the AsyncTask result type; params and progress are Void.
 */
abstract class GoogleCalendarSyncTaskBase<Result> extends AsyncTask<Void, Void, Result> {
    private static final String TAG=("CalendarSyncTaskBase");
    private static final String ALL_DAY_EVENT_DATE_FORMAT_STR = "yyyy-MM-dd";
    private static final String[] SCOPES = { "https://www.googleapis.com/auth/calendar" };
    /**
     * Static, so one value is shared by every task instance in the process; it starts at zero.
     */
    static AtomicLong dbLastUpdateMillis = new AtomicLong(0);

    Context context;
    NataDB nataDB;
    /**
     * Keyed by calendar ID; initParams only adds IDs that are not yet present, so an existing
     * entry keeps its name and its Nata-calendar flag.
     */
    ConcurrentHashMap<String,GoogleCalendarSyncData> calendarDataHashMap;
    /**
     * Stays null until initParams reaches its end and returns true; every server call below goes
     * through it.
     */
    com.google.api.services.calendar.Calendar service = null;

    GoogleCalendarSyncTaskBase(Context context) {
        this.context = context;
        this.nataDB = new NataDB(context);
        calendarDataHashMap = new ConcurrentHashMap<>();
    }

    /**
     * Returns the first entry flagged as the Nata sync calendar, or null when none is flagged, as
     * when the calendar ID setting was empty.
     */
    GoogleCalendarSyncData getNataSyncCalendar() {
        for(GoogleCalendarSyncData calendarSyncData: calendarDataHashMap.values()) {
            if(calendarSyncData.isNataSyncCalendar()) return calendarSyncData;
        }
        return null;
    }

    /**
     * Returns false, leaving service unset, when sync is disabled, the account name is empty, the
     * device is offline or Play Services is unavailable. Calendars are added to the map before the
     * online check, so an offline run still leaves them there. Transport creation can throw
     * GeneralSecurityException or IOException to the caller.
     */
    boolean initParams() throws GeneralSecurityException, IOException {
        NataGeneralParams calendarSyncParams = NataGeneralParams.getInstance(context);
        if( !calendarSyncParams.isCalendarSyncEnable() ) {
            Log.i(TAG, "syncNataWithGoogleCalendar - Disabled - Skip.");
            return false;
        }
        String accountName = calendarSyncParams.getCalendarSyncAccountName();
        if(accountName == null || accountName.isEmpty()) {
            Log.w(TAG, "syncNataWithGoogleCalendar - Account is Empty - Skip.");
            return false;
        }

        String calendarID = calendarSyncParams.getCalendarSyncCalendarID();
        String calendarName = calendarSyncParams.getCalendarSyncCalendarName();
        String calendarAdditionalIDs = calendarSyncParams.getCalendarSyncAdditionalIDs();
        String calendarAdditionalNames = calendarSyncParams.getCalendarSyncAdditionalNames();

        if(calendarID != null && !calendarID.isEmpty()) {
            if( !calendarDataHashMap.containsKey(calendarID) ) {
                Log.i(TAG, "syncNataWithGoogleCalendar - Adding Nata Calendar to Sync (" + calendarName + ").");
                calendarDataHashMap.put(calendarID, new GoogleCalendarSyncData(calendarID, calendarName, true));
            }
        }
        else {
            Log.w(TAG, "syncNataWithGoogleCalendar - Calendar ID is Empty.");
        }

        // The two settings are parallel semicolon-separated lists paired by position: IDs "a;b"
        // with names "Work;Home" give a to Work and b to Home. If the counts differ, as with "a;b"
        // and "Work", no additional calendar is added at all.
        if( calendarAdditionalIDs != null && calendarAdditionalIDs.length()>0
            && calendarAdditionalNames != null && calendarAdditionalNames.length()>0 ) {

            String[] sArrayAdditionalCalendarIDs = calendarAdditionalIDs.split(";");
            String[] sArrayAdditionalCalendarNames = calendarAdditionalNames.split(";");
            if(sArrayAdditionalCalendarIDs.length == sArrayAdditionalCalendarNames.length) {
                for( int i=0; i < sArrayAdditionalCalendarIDs.length; i++) {
                    String additionalCalendarID = sArrayAdditionalCalendarIDs[i];
                    String additionalCalendarName = sArrayAdditionalCalendarNames[i];
                    if( !calendarDataHashMap.containsKey(additionalCalendarID) ) {
                        Log.i(TAG, "syncNataWithGoogleCalendar - Adding Additional Calendar to Sync" +
                                " (" + additionalCalendarName + ").");
                        calendarDataHashMap.put(additionalCalendarID, new GoogleCalendarSyncData(additionalCalendarID, additionalCalendarName, false));
                    }
                }
            }
        }

        if ( ! NataNetworkUtils.isDeviceOnline(context)) {
            Log.w(TAG, "syncNataWithGoogleCalendar - Device is NOT Online - Skip.");
            return false;
        }
        if ( ! GoogleCalendarSync.isGooglePlayServicesAvailable(context)) {
            Log.w(TAG, "syncNataWithGoogleCalendar - Google Play Services is NOT Available - Skip.");
            return false;
        }

        // The credential requests the full calendar scope, retries with exponential backoff and
        // acts for the account name from the settings.
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2( context, Arrays.asList(SCOPES)).setBackOff(new ExponentialBackOff());
        credential.setSelectedAccountName(accountName);
        NetHttpTransport transport = GoogleNetHttpTransport.newTrustedTransport();
        GsonFactory jsonFactory = GsonFactory.getDefaultInstance();
        // The API root can be overridden with the system property nata.google.root; otherwise the
        // public Google APIs root is used.
        service = new com.google.api.services.calendar.Calendar.Builder(transport, jsonFactory, credential)
                  .setApplicationName("Google Calendar API Android Quickstart")
                  .setRootUrl(System.getProperty("nata.google.root", "https://www.googleapis.com/"))
                  .build();
        return true;
    }

    /**
     * Stores the event's server-side updated timestamp, in epoch millis, on the appointment's DB
     * record. A null event or a null updated time only logs an error and changes nothing.
     */
    private void updateUpdateTime(Event event, AppointmentBase appointmentBase) {
        if (event != null) {
            DateTime dateTime = event.getUpdated();
            if(dateTime != null) {
                nataDB.appointmentUpdateUpdateTime(appointmentBase, dateTime.getValue());
            }
            else {
                Log.e(TAG, "Failed to GET Updated: dateTime is NULL !!!" );
            }
        }
        else {
            Log.e(TAG, "Failed to add Event: event is NULL !!!" );
        }
    }

    /**
     * All-day and general types use their own title. Any other type must be an Appointment: one
     * treatment gives "<client> (Massage)", three give "<client> (3 treatments)" with the
     * localized word from calendar_treatments, and zero gives a count of 0.
     */
    private String getAppointmentSummary(AppointmentBase appointment) {
        switch (appointment.getType()) {
            case NATA_ALL_DAY:
            case EXTERNAL_ALL_DAY: {
                AppointmentAllDay appointmentAllDay = (AppointmentAllDay) appointment;
                return appointmentAllDay.getTitle();
            }
            case NATA_GENERAL:
            case EXTERNAL_GENERAL: {
                AppointmentGeneral appointmentGeneral = (AppointmentGeneral) appointment;
                return appointmentGeneral.getTitle();
            }
            default: {
                Appointment nataAppointment = (Appointment) appointment;
                List<Treatment> treatments = nataAppointment.getTreatments();
                int nTreatments = treatments.size();
                if (nTreatments == 1) {
                    return nataAppointment.getClientName() + " (" + treatments.get(0).getName() + ")";
                }
                return nataAppointment.getClientName() + " (" + nTreatments + " " + context.getString(R.string.calendar_treatments) + ")";
            }
        }
    }

    /**
     * For treatment appointments each treatment's day display string goes on its own line; trim
     * then drops the final newline and any surrounding whitespace.
     */
    private String getAppointmentDescription(AppointmentBase appointment) {
        StringBuilder description = new StringBuilder();
        switch (appointment.getType()) {
            case NATA_ALL_DAY:
            case EXTERNAL_ALL_DAY: {
                AppointmentAllDay appointmentAllDay = (AppointmentAllDay) appointment;
                description.append(appointmentAllDay.getDescription());
                break;
            }
            case NATA_GENERAL:
            case EXTERNAL_GENERAL: {
                AppointmentGeneral appointmentGeneral = (AppointmentGeneral) appointment;
                description.append(appointmentGeneral.getDescription());
                break;
            }
            default: {
                Appointment nataAppointment = (Appointment) appointment;
                List<Treatment> treatments = nataAppointment.getTreatments();
                for (Treatment treatment : treatments) {
                    description.append(treatment.toDayDisplayString(context));
                    description.append('\n');
                }
                break;
            }
        }
        return description.toString().trim();
    }

    /**
     * The event ID is the appointment UUID, so later update and delete calls reach the same event.
     * Times are interpreted in the device's default time zone, which is also sent with both start
     * and end.
     */
    private Event createEvent(AppointmentBase appointment) {
        TimeZone tz = TimeZone.getDefault();
        String timezone = tz.getID();
        String summary = getAppointmentSummary(appointment);
        String description = getAppointmentDescription(appointment);
        String uuid = appointment.getUUID();
        Event event = new Event().setId(uuid).setSummary(summary).setDescription(description);
        long startTime = appointment.getStartTimeMillis();
        long endTime = appointment.getEndTimeMillisReal();

        EventDateTime eventStart = new EventDateTime().setTimeZone(timezone);
        EventDateTime eventEnd = new EventDateTime().setTimeZone(timezone);
        // Only NATA_ALL_DAY is sent as a date-only event; every other type, EXTERNAL_ALL_DAY
        // included, takes the timed branch. An all-day end date is exclusive in the Calendar API,
        // so an event on day D ends on D+1.
        if(appointment.getType() == AppointmentBase.Type.NATA_ALL_DAY) {
            String startStr = String.valueOf(DateFormat.format(ALL_DAY_EVENT_DATE_FORMAT_STR, startTime));
            // The end date is the next calendar day, also on a 25-hour day, where 24 hours after
            // the start is still the same date.
            java.util.Calendar endDay = java.util.Calendar.getInstance();
            endDay.setTimeInMillis(startTime);
            endDay.add(java.util.Calendar.DAY_OF_MONTH, 1);
            endTime = endDay.getTimeInMillis();
            String endStr = String.valueOf(DateFormat.format(ALL_DAY_EVENT_DATE_FORMAT_STR, endTime));
            eventStart.setDate(new DateTime(startStr));
            eventEnd.setDate(new DateTime(endStr));
        }
        else {
            // The timed end is pushed one minute later, so a real end value of 10:59 is sent as
            // 11:00.
            endTime += AppointmentBase.ONE_MINUTE_IN_MILLIS;
            eventStart.setDateTime(new DateTime(startTime));
            eventEnd.setDateTime(new DateTime(endTime));
        }

        // The formatter is built only when debug logging is enabled for this tag, so normal runs
        // skip that cost.
        if(Log.isLoggable(TAG, Log.DEBUG))
        {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
            sdf.setTimeZone(tz);
            Log.d(TAG, "createEvent (" + uuid + "): " + appointment.getType() + " Start: " +
                        sdf.format(startTime) + ", End: " + sdf.format(endTime) + " " + tz.getDisplayName());
        }

        event.setStart(eventStart);
        event.setEnd(eventEnd);

        return event;
    }

    /**
     * Prefers the timed value and falls back to the date of an all-day event; at least one of the
     * two must be set, or dateTime is null and the call throws.
     */
    private static long getEventTimeMillis(EventDateTime eventDateTime) {
        DateTime dateTime = eventDateTime.getDateTime();
        if (dateTime == null) {
            dateTime = eventDateTime.getDate();
        }
        return dateTime.getValue();
    }

    static long getEventStartMillis(Event event) {
        return getEventTimeMillis(event.getStart());
    }

    static long getEventEndMillis(Event event) {
        return getEventTimeMillis(event.getEnd());
    }

    /**
     * Returns null for an event without an ID and for an event whose UUID belongs to a Nata
     * appointment, since those are never overwritten from the calendar.
     */
    private AppointmentBase createAppointment(GoogleCalendarSyncData calendarData, Event event) {
        String uuid = event.getId();
        if(uuid == null) {
            Log.e(TAG, "Received Event with NULL ID !!! Skip ...");
            return null;
        }
        AppointmentBase appointment = nataDB.appointmentGetByUUID(uuid);
        if(Appointment.isNataAppointment(appointment)) {
            Log.e(TAG, "It is NOT Possible to Create/Update Nata Appointment <" + appointment + "> from Event !!! Skip ...");
            return null;
        }

        String eventTitle = event.getSummary();
        String eventDescription = event.getDescription();
        boolean eventDeleted = isEventCancelled(event);
        if( eventTitle == null ) eventTitle = "";
        if( eventDescription == null ) eventDescription = "";
        long eventStart = getEventStartMillis(event);
        long eventEnd = getEventEndMillis(event);
        long duration = eventEnd - eventStart;
        // A duration that is a whole number of days counts as all-day: 2 * 86400000 passes, while
        // a 90-minute event (5400000) does not. A zero-length event also passes, since 0 % n is 0.
        boolean durationAllDayCheck = (duration % NataActivity.ONE_DAY_IN_MILLIS == 0);
        // Whole minutes, truncated: 5400000 / 60000 gives 90.
        int durationMin = (int) (duration / AppointmentBase.ONE_MINUTE_IN_MILLIS );

        // A new appointment's kind comes from two tests: whether the source calendar is the Nata
        // sync calendar, and the all-day duration check. External kinds also keep the source
        // calendar ID.
        if(appointment == null) {
            boolean calendarIsNataCalendar = calendarData.isNataSyncCalendar();

            if (calendarIsNataCalendar) {
                if (durationAllDayCheck) {
                    appointment = new AppointmentAllDay( uuid, eventDeleted, eventStart, eventTitle, eventDescription );
                }
                else {
                    appointment = new AppointmentGeneral( uuid, eventDeleted, eventStart, eventTitle, eventDescription, durationMin );
                }
            }
            else {
                String calendarId = calendarData.getCalendarID();
                if (durationAllDayCheck) {
                    appointment = new AppointmentAllDayExternal( uuid, eventDeleted, calendarId, eventStart, eventTitle, eventDescription );
                }
                else {
                    appointment = new AppointmentGeneralExternal( uuid, eventDeleted, calendarId, eventStart, eventTitle, eventDescription, durationMin );
                }
            }
        }
        else {
            // The stored appointment keeps its all-day or general kind, whatever the duration
            // test says.
            appointment.setCanceled(eventDeleted);
            appointment.setStartTimeMillis( eventStart );
            // Any stored appointment that is not all-day is cast to AppointmentGeneral; only that
            // kind stores a duration.
            if( appointment instanceof AppointmentAllDay ) {
                AppointmentAllDay appointmentAllDay = (AppointmentAllDay) appointment;
                appointmentAllDay.setTitle( eventTitle );
                appointmentAllDay.setDescription( eventDescription );
            }
            else {
                AppointmentGeneral appointmentGeneral = (AppointmentGeneral) appointment;
                appointmentGeneral.setTitle( eventTitle );
                appointmentGeneral.setDescription( eventDescription );
                appointmentGeneral.setDuration( durationMin );
            }
        }

        return appointment;
    }

    /**
     * An appointment that already has a DB ID is updated, and any other is added; the event's
     * updated time is stored, or 0 when the event has none. The change is also recorded on
     * changeEvent in the matching list.
     */
    void addUpdateAppointment(GoogleCalendarSyncData calendarData, Event event,
                              GoogleCalendarSyncChangeEvent changeEvent ) {
        AppointmentBase eventAppointment = createAppointment(calendarData, event);
        if(eventAppointment != null) {
          DateTime dateTime = event.getUpdated();
          long updateTime = dateTime != null ? dateTime.getValue() : 0;
          if ( eventAppointment.hasID() ) {
              nataDB.appointmentUpdate(context, eventAppointment, null, updateTime);
              changeEvent.addToUpdatedList(eventAppointment);
          } else {
              nataDB.appointmentAdd(context, eventAppointment, updateTime);
              changeEvent.addToAddedList(eventAppointment);
          }
        }
    }

    boolean cancelAppointment(AppointmentBase appointment) {
        return nataDB.appointmentCancel(context, appointment, false);
    }

    /**
     * On success it returns the server's copy of the event and stores its updated time. On any
     * exception it logs and returns the locally built event instead, and the DB update time is
     * left unchanged.
     */
    Event addEvent(GoogleCalendarSyncData calendarData, AppointmentBase appointment ) {
        Event event = createEvent(appointment);
        try {
            // add to calendar
            event = service.events().insert(calendarData.getCalendarID(), event).execute();
            updateUpdateTime(event, appointment);
        } catch( Exception e ) {
            Log.e(TAG, "Failed to add Appointment\n(" + appointment + ")\nto Google Calendar:\n", e);
        }

        return event;
    }

    Event updateEvent(GoogleCalendarSyncData calendarData, AppointmentBase appointment ) {
        Event event = createEvent(appointment);
        try {
            // The event ID passed here is the appointment UUID set in createEvent.
            event = service.events().update(calendarData.getCalendarID(), event.getId(), event).execute();
            updateUpdateTime(event, appointment);
        } catch( Exception e ) {
            Log.e(TAG, "Failed to update Appointment\n(" + appointment + ")\nto Google Calendar:\n", e);
        }

        return event;
    }

    /**
     * Status 410 means the event was already gone from the server, so only the appointment's
     * stored update time is synced to this event's updated time. Any other status is ignored here.
     */
    void cancelEvent(GoogleCalendarSyncData calendarData, Event event) throws IOException {
        String uuid = event.getId();
        int status = cancelEvent(calendarData, uuid);
        if( status == 410 ) {
            // Calendar event was already removed - sync update time in DB.
            AppointmentBase appointment = nataDB.appointmentGetByUUID(uuid);
            if( appointment != null ) {
                nataDB.appointmentUpdateUpdateTime(appointment, event.getUpdated().getValue());
                Log.w(TAG, "Canceled appointment: " + appointment + " update time is updated.");
            }
        }
    }

    /**
     * Returns 0 on success or the HTTP status of a JSON error response; 410 is only a warning
     * because the event is already deleted. Other IOExceptions propagate to the caller.
     */
    int cancelEvent(GoogleCalendarSyncData calendarData, String uuid) throws IOException {
        try {
            service.events().delete(calendarData.getCalendarID(), uuid).execute();
            return 0;
        } catch( GoogleJsonResponseException e ) {
            int statusCode = e.getStatusCode();
            if( statusCode == 410 ) {
                Log.w(TAG, ": " + e.getMessage() );
            }
            else {
                Log.e(TAG, ": ", e);
            }
            return statusCode;
        }
    }

    /**
     * A null status counts as not cancelled.
     */
    boolean isEventCancelled( Event event ) {
        String status = event.getStatus();
        return status != null && status.equals("cancelled");
    }

}

/*
 * Holds per-calendar sync state: the Google calendar ID and name, whether this is the app's own
 * sync calendar, and the events etag from the last full fetch. isNeedToSync combines that etag
 * with the shared database timestamp to decide whether a calendar can be skipped.
 */
package com.dordarel.nata.calendar.sync.google;

import com.dordarel.nata.db.NataDB;

class GoogleCalendarSyncData {
    private String calendarID;
    private String calendarName;
    private boolean isNataSyncCalendar;
    private String eventsEtag = "";

    GoogleCalendarSyncData(String calendarID, String calendarName, boolean isNataSyncCalendar) {
        this.calendarID = calendarID;
        this.calendarName = calendarName;
        this.isNataSyncCalendar = isNataSyncCalendar;
    }

    /**
     * A calendar is resynced if the local database changed since the timestamp recorded after the
     * last sync attempt, or if Google returned a different etag. Both must match for the calendar
     * to be skipped.
     */
    boolean isNeedToSync(String eventsEtag) {
        return GoogleCalendarSyncTaskBase.dbLastUpdateMillis.get() != NataDB.getLastUpdateTimestamp() || !this.eventsEtag.equals(eventsEtag);
    }

    String getCalendarID() {
        return calendarID;
    }

    String getCalendarName() {
        return calendarName;
    }

    boolean isNataSyncCalendar() {
        return isNataSyncCalendar;
    }

    void setEventsEtag(String eventsEtag) {
        this.eventsEtag = eventsEtag;
    }
}

/*
 * All-day entry from an external calendar. It fixes the type to EXTERNAL_ALL_DAY, keeps the source
 * calendar's id and reports itself as external, while the one-day end-time logic comes from
 * AppointmentAllDay.
 */
package com.dordarel.nata.calendar;

public class AppointmentAllDayExternal extends AppointmentAllDay {
    /**
     * Identifier of the source calendar, stored and returned unchanged.
     */
    private String externalCalendarID;

    public AppointmentAllDayExternal(String calendarUUID, boolean synched, String externalCalendarID, long startTimeMillis, String title, String description) {
        this(-1L, calendarUUID, synched, externalCalendarID, startTimeMillis, 0, title, description);
    }

    public AppointmentAllDayExternal(long id, String calendarUUID, boolean synched, String externalCalendarID, long startTimeMillis, long duration, String title, String description) {
        super(id, calendarUUID, Type.EXTERNAL_ALL_DAY, synched, startTimeMillis, duration, title, description);
        this.externalCalendarID = externalCalendarID;
    }

    public String getExternalCalendarID() {
        return externalCalendarID;
    }

    @Override
    public boolean isExternal() {
        return true;
    }

}

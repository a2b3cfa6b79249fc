/*
 * Adds an external calendar ID to a general appointment and marks it external with type
 * EXTERNAL_GENERAL, so duplicate() returns null for it, while timing and display come from
 * AppointmentGeneral.
 */
package com.dordarel.nata.calendar;

public class AppointmentGeneralExternal extends AppointmentGeneral {

    private String externalCalendarID;

    public AppointmentGeneralExternal(String uuid, boolean canceled, String externalCalendarID,
                                        long startTimeMillis, String title,
                                        String description, int duration) {
        // Row ID -1 and update time 0; the external ID is stored as given.
        this(-1, uuid, canceled, externalCalendarID, startTimeMillis, 0, title, description, duration);
    }

    public AppointmentGeneralExternal(long ID, String uuid, boolean canceled, String externalCalendarID,
                                        long startTimeMillis, long updateTimeMillis,
                                        String title, String description, int duration) {
        super(ID, uuid, Type.EXTERNAL_GENERAL, canceled, startTimeMillis, updateTimeMillis,
                title, description, duration);
        this.externalCalendarID = externalCalendarID;
    }

    @Override
    public boolean isExternal() {
        return true;
    }

    public String getExternalCalendarID() {
        return externalCalendarID;
    }
}

/*
 * Extends the base reminder record with the id of the appointment it reminds about, always tagging
 * itself with the APPOINTMENT type code and appending that id to the field text the base class
 * builds.
 */
package com.dordarel.nata.reminder;

// It holds only the "static" appointment information
public class AppointmentReminderData extends ReminderData {

    private long appointmentId;

    /**
     * Leaves appointmentId at 0 until setAppointmentId is called.
     */
    public AppointmentReminderData() {
    }

    AppointmentReminderData(String recipientName, long fireTimeUTCMsecs, long appointmentId, String message, String emailTitle, String emailMessage, long createTimeUTCMsecs) {
        super(ReminderType.APPOINTMENT.getValue(), recipientName, fireTimeUTCMsecs, message, emailTitle, emailMessage, createTimeUTCMsecs);
        this.appointmentId = appointmentId;
    }

    @Override
    protected String getFieldsFoToString() {
        return super.getFieldsFoToString() +
                "appointmentId = '" + appointmentId + "'\n";
    }

    public long getAppointmentId() {
        return appointmentId;
    }

    public void setAppointmentId(long appointmentId) {
        this.appointmentId = appointmentId;
    }
}

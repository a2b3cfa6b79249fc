/*
 * A birthday reminder record with no fields of its own; its constructor only stamps the base
 * record with the BIRTHDAY type code.
 */
package com.dordarel.nata.reminder;

// It holds only the "static" birthday greeting information
public class BirthdayGreetingsData extends ReminderData {

    public BirthdayGreetingsData() {
    }

    BirthdayGreetingsData(String recipientName, long fireTimeUTCMsecs, String message, String emailTitle, String emailMessage, long createTimeUTCMsecs) {
        super(ReminderType.BIRTHDAY.getValue(), recipientName, fireTimeUTCMsecs, message, emailTitle, emailMessage, createTimeUTCMsecs);
    }
}

/*
 * Maps reminder kinds to the integer codes stored in reminder records, and turns a code back into
 * its kind.
 */
package com.dordarel.nata.reminder;

public enum ReminderType {

    UNKNOWN(0),
    APPOINTMENT(1),
    APPOINTMENT_TOTAL(2),
    BIRTHDAY(3);

    private int value;


    ReminderType(int value) {
        this.value = value;
    }

    /**
     * Any code without a match, such as 7, yields UNKNOWN rather than null.
     */
    public static ReminderType parse(int value) {
        for (ReminderType rt : ReminderType.values())
            if (rt.value == value)
                return rt;
        return UNKNOWN;
    }

    public int getValue() {
        return value;
    }
}

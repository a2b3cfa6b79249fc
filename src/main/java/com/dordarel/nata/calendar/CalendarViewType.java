/*
 * Enumerates the day, week and month calendar views; each carries a string that toString returns
 * and parse matches exactly, with MONTH as the fallback.
 */
package com.dordarel.nata.calendar;

/**
 * All the available Calendar type enumeration
 *
 */
public enum CalendarViewType {

    DAY("DAY"),
    WEEK("WEEK"),
    MONTH("MONTH");

    private String val = "";

    CalendarViewType(final String val) {
        this.val = val;
    }

    /**
     * A null value, or any string that doesn't match exactly (including a case difference such as
     * "day"), yields MONTH.
     */
    public static CalendarViewType parse(final String value) {

        if( value != null) {
            for (CalendarViewType calViewType : CalendarViewType.values()) {
                if (calViewType.toString().equals(value)) {
                    return calViewType;
                }
            }
        }

        return getDefault(); // Return default in case of parse error
    }

    public static CalendarViewType getDefault() {
        return MONTH;
    }

    @Override
    public String toString() {
        return val;
    }
}

/*
 * Lists the supported first days of the week. Each has a database string, a day number on the
 * java.util.Calendar scale (SUNDAY 1, MONDAY 2, SATURDAY 7) and a display string resource. Both
 * parse methods fall back to MONDAY on null or when nothing matches. updateCalendar applies the
 * configured setting to a Calendar.
 */
package com.dordarel.nata.calendar;

import android.content.Context;
import android.content.res.Resources;

import com.dordarel.nata.R;
import com.dordarel.nata.common.NataGeneralParams;

import java.util.Calendar;

public enum  CalendarFirstDayOfWeek {
    SATURDAY ("SATURDAY", 7, R.string.calendar_saturday),
    SUNDAY   ("SUNDAY",   1, R.string.calendar_sunday),
    MONDAY   ("MONDAY",   2, R.string.calendar_monday);

    private String dbValue;
    /**
     * Matches the Calendar day constants; CalendarDaysOfWeekIterator starts counting from it.
     */
    private int value;
    private int resourceIDName;

    CalendarFirstDayOfWeek (String v, int value, int rID) {
        this.dbValue = v;
        this.value = value;
        this.resourceIDName = rID;
    }

    public static CalendarFirstDayOfWeek parseByValue(String value) {
        if (value != null) {
            for (CalendarFirstDayOfWeek val : values()) {
                if (val.dbValue.equals(value)) {
                    return val;
                }
            }
        }
        return getDefault();
    }

    /**
     * Compares against localized strings, so the same Resources and locale used for display must
     * be passed.
     */
    public static CalendarFirstDayOfWeek parseByDisplay(Resources resources, String display) {
        if (display != null) {
            for (CalendarFirstDayOfWeek val : values()) {
                if (val.getDisplay(resources).equals(display)) {
                    return val;
                }
            }
        }
        return getDefault();
    }

    public String getDisplay(Resources resources) {
        return resources.getString(this.resourceIDName);
    }

    public static void updateCalendar(Context context, Calendar calendar) {
        // SUNDAY is the only constant not named in a case, so it reaches the default branch.
        switch (NataGeneralParams.getInstance(context).getFirstDayOfWeek()) {
            case SATURDAY:  calendar.setFirstDayOfWeek(Calendar.SATURDAY);  break;
            case MONDAY:    calendar.setFirstDayOfWeek(Calendar.MONDAY);    break;
            default:        calendar.setFirstDayOfWeek(Calendar.SUNDAY);    break;
        }
    }

    public static  CalendarFirstDayOfWeek getDefault() {
        return MONDAY;
    }

    public String getDbValue() {
        return dbValue;
    }

    public int getValue() {
        return value;
    }
}

/*
 * Source of the shared current date, read through getCalendar and told about a new date through
 * dateChanged.
 */
package com.dordarel.nata.calendar;

import java.util.Calendar;

interface ICalendarManager {

    void dateChanged(Calendar calendar);

    Calendar getCalendar();
}

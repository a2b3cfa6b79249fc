/*
 * Three-valued classification of a day: past, today or future.
 */
package com.dordarel.nata.calendar;

public enum DayType {
    PAST,
    TODAY,
    FUTURE
}

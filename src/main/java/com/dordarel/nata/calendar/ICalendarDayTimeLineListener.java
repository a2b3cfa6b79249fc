/*
 * Functional callback with one method, dayEnded, that takes no arguments and returns nothing.
 */
package com.dordarel.nata.calendar;

@FunctionalInterface
public interface ICalendarDayTimeLineListener {

    void dayEnded();
}

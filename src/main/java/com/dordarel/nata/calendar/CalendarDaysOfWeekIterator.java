/*
 * Yields seven day numbers on the Calendar scale (Sunday 1 to Saturday 7), starting at the
 * configured first day of the week and wrapping from 7 back to 1. For example, starting on
 * Saturday gives 7, 1, 2, 3, 4, 5, 6.
 */
package com.dordarel.nata.calendar;

import android.content.Context;

import com.dordarel.nata.common.NataGeneralParams;

import java.util.Iterator;

class CalendarDaysOfWeekIterator implements Iterator<Integer> {
    private static final int NUMBER_OF_WEEK_DAYS = 7;
    private int dayOfWeek;
    /**
     * Counts how many days have been returned; hasNext stops at seven.
     */
    private int daysPast;

    CalendarDaysOfWeekIterator(Context context) {
        this(NataGeneralParams.getInstance(context).getFirstDayOfWeek());
    }

    private CalendarDaysOfWeekIterator(CalendarFirstDayOfWeek firstDayOfWeek) {
        this.dayOfWeek = firstDayOfWeek.getValue();
        this.daysPast = 0;
    }

    @Override
    public Integer next() {
        // next does not check hasNext, so further calls keep cycling through the week.
        int first = this.dayOfWeek;

        this.daysPast += 1;
        this.dayOfWeek += 1;

        if (this.dayOfWeek > NUMBER_OF_WEEK_DAYS) {
            this.dayOfWeek = 1;
        }

        return first;
    }

    @Override
    public boolean hasNext() {
        return this.daysPast < NUMBER_OF_WEEK_DAYS;
    }
}

/*
 * Receiver for CalendarViewOnTouchListener: tapDown, viewSelected, and isActive, which gates all
 * touch handling.
 */
package com.dordarel.nata.calendar;

import android.view.View;

interface ICalendarViewSelectionListener {

    boolean tapDown(View view, float x, float y);

    boolean viewSelected(View view, boolean isOnTouchUp);

    boolean isActive();
}

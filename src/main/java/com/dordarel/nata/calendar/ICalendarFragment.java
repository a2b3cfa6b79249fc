/*
 * Contract for each page fragment hosted by the swipe pager. It combines ICalendar with the Google
 * sync listener and adds building and activation, refreshing, stepping the calendar forward or
 * back, getting and setting the scroll position, and converting a tap's y coordinate into a time
 * in milliseconds.
 */
package com.dordarel.nata.calendar;

import android.content.res.Resources;
import android.view.View;

import com.dordarel.nata.calendar.sync.google.IGoogleCalendarSyncChangeListener;

import java.util.Calendar;

interface ICalendarFragment extends ICalendar, IGoogleCalendarSyncChangeListener {

    void buildCalendar();

    @Override
    void dayViewSelected(View view);

    @Override
    String getDisplayDate();

    @Override
    void onShowSystemMenuClick(View view, boolean isEditing);

    void setActive(boolean active);

    void refreshFragment();

    void incrementCalendar();

    void decrementCalendar();

    void scrollTo(int newPos);

    int getScrollPos();

    long getNewTimeMillis();

    void setScrollToFirstAppointmentStart(boolean scrollToFirstAppointmentStart);

    long getTapTimeMillis(final Resources resources, final Calendar yearZero, final float y);
}

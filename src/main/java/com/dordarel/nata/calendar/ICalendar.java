/*
 * Commands and queries shared by calendar views: set the date, step next, previous or to now, read
 * the display date, and forward day selection and menu clicks.
 */
package com.dordarel.nata.calendar;

import android.view.View;

import java.util.Calendar;

interface ICalendar {

    void setCalendar(final Calendar newCalendar);

    void nextPressed();

    void prevPressed();

    void nowPressed();

    String getDisplayDate();

    void dayViewSelected(final View view);

    void onShowSystemMenuClick(final View view, final boolean isEditing);

    void newAdded();
}

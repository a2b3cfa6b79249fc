/*
 * Callbacks that a host screen supplies to CalendarDragAndDropHandler. It provides the day layouts
 * and the scroll view, maps an entered day view to its date, shows or hides a time tip while
 * dragging, and receives the dropped appointment with its new start time in millis.
 */
package com.dordarel.nata.calendar;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.util.Calendar;
import java.util.List;

public interface CalendarDragAndDropContainer {
    void dropFinished(View view, AppointmentBase movedAppointment, long startTimeMillis);
    List<RelativeLayout> getDaysLayoutList();
    ScrollView getScrollView();
    Activity getActivity();
    void showTimeTipTextView(float startTimeY, int minutesDayDivision);
    void hideTimeTipTextView();
    Calendar dragEnterView(View view);
}

/*
 * Shows one day of appointments as a scrollable hour grid, with all-day events in a separate strip
 * above it. onCreateView binds the layouts and opens NataDB. buildCalendar then sets the weekday
 * title, and fillCalendarData loads that day's appointments and places them through
 * CalendarFragmentUtils. Next, previous and now move or keep the shared calendar field and rebuild
 * the view, and each of them removes the tap time tip. The selection lives in selectedAppointment:
 * touching an appointment sets it, and it is cleared when an empty area is selected, after a
 * context menu action, or when an edit result reports a deletion.
 */
package com.dordarel.nata.calendar;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.dordarel.nata.R;
import com.dordarel.nata.common.NataGeneralParams;
import com.dordarel.nata.db.NataDB;

import java.util.Calendar;
import java.util.List;

public class CalendarFragmentDay extends CalendarFragment implements IAppointmentClickListener,
        CalendarDragAndDropContainer {

    private static final String TAG_STATIC = "CalendarFragmentDay";

    @Override
    protected String getTAG() {
        // Adds the active state to the tag so that log lines from an active and an inactive
        // instance can be told apart.
        return TAG_STATIC + (active ? " (Active)" : " (NonActive)");
    }

    /**
     * Minute step passed as roundToOnX when turning a y position into a time; tapDown uses the
     * 15-minute value.
     */
    static final int ROUND_MINUTES_TO_ON_TAP = 15;
    static final int ROUND_MINUTES_TO_ON_DRAG = 5;

    /**
     * Result of the last database query for the shown day, kept so that selectAppointment can
     * highlight within the same data.
     */
    private AppointmentsData appointmentsData = null;

    private LinearLayout allDayEventsLayout;
    private RelativeLayout dayLayout;
    private ScrollView dayScrollView;
    private RelativeLayout hoursLayout;

    private TextView timeTipTextView = null;
    /**
     * One-shot flag: nowPressed or setScrollToFirstAppointmentStart sets it, and the next
     * fillCalendarData uses it and then resets it.
     */
    private boolean scrollToFirstAppointmentStart = false;
    private CalendarDayTimeLine dayTimeLine = new CalendarDayTimeLine();

    @Override
    public void newAdded() {
        buildCalendar();
    }

    @Override
    protected void selectAppointment(AppointmentBase appointment) {
        selectedAppointment = appointment;
        // Applied to both containers because all-day and timed appointments are placed in
        // different layouts; passing null clears the highlight in both.
        CalendarFragmentUtils.selectAppointment(activity, appointmentsData, selectedAppointment, allDayEventsLayout);
        CalendarFragmentUtils.selectAppointment(activity, appointmentsData, selectedAppointment, dayLayout);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_calendar_fragment_day, container, false);

        activity = getActivity();
        resources = getResources();
        packageName = activity.getPackageName();

        allDayEventsLayout = v.findViewById(R.id.all_day_events_layout);
        dayScrollView = v.findViewById(R.id.CalendarWeekScrollableContent);
        dayLayout = v.findViewById(R.id.CalendarDayLayout);
        hoursLayout = v.findViewById(R.id.CalendarDayTimesLayout);

        // Leaves the day column empty so that it only holds views placed later by
        // fillCalendarData.
        dayLayout.removeAllViews();

        registerViewForSelection(dayLayout);
        registerViewForSelection(hoursLayout);

        nataDB = new NataDB(activity);

        LinearLayout dayTitleLayout = v.findViewById(R.id.day_title_layout);
        registerViewForSelection(dayTitleLayout);
        registerForContextMenu(dayTitleLayout);

        registerForContextMenu(dayLayout);

        return v;
    }

    @Override
    public void onCreateContextMenuSetTitle(ContextMenu menu,
                                            View v,
                                            ContextMenu.ContextMenuInfo menuInfo) {
        if (selectedAppointment != null) {
            menu.setHeaderTitle(selectedAppointment.toDayDisplayString(activity,
                    true,
                    NataGeneralParams.getInstance(activity).isRTL()));
        } else {
            // With nothing selected, the menu title is the time under the last touch, worked out
            // from getY() on the shown day.
            long newTimeMillis = getTapTimeMillis(resources, calendar, getY());
            menu.setHeaderTitle(CalendarAppointmentAddActivity.TIME_FORMAT.format(newTimeMillis));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        // Only the active instance handles the item; returning false lets normal menu processing
        // continue elsewhere.
        if (!active) {
            return false;
        }

        boolean res = super.onContextItemSelected(aItem);

        // The selection is cleared after any handled item, whatever the parent returned.
        selectAppointment(null);

        return res;
    }

    @Override
    public void incrementCalendar() {
        calendar.add(Calendar.DAY_OF_YEAR, 1);
    }

    @Override
    public void decrementCalendar() {
        calendar.add(Calendar.DAY_OF_YEAR, -1);
    }

    @Override
    public void nextPressed() {
        incrementCalendar();
        buildCalendar();

        hideTimeTipTextView();
    }

    @Override
    public void prevPressed() {
        decrementCalendar();
        buildCalendar();

        hideTimeTipTextView();
    }

    @Override
    public void nowPressed() {
        // Makes the rebuild scroll to the hour of the first timed appointment.
        scrollToFirstAppointmentStart = true;
        buildCalendar();

        hideTimeTipTextView();
    }

    @Override
    public long getNewTimeMillis() {
        Log.d(getTAG(), "getNewTimeMillis: " + getCalendarTime());

        return CalendarFragmentUtils.getNewTimeMillisFromTimeTipTextView(timeTipTextView, calendar);
    }

    @Override
    public void appointmentOnTouch(AppointmentBase appointment) {
        // Touching the appointment that is already selected (same ID) does nothing, so it is not
        // highlighted again.
        if (selectedAppointment != null && appointment.getID() == selectedAppointment.getID()) {
            // We are already selected
            return;
        }

        selectAppointment(appointment);
    }

    @Override
    public boolean viewSelected(View v,
                                boolean selected) {
        // Selecting any registered background view clears the current appointment selection;
        // returning false leaves the event unconsumed.
        if (selected && selectedAppointment != null) {
            selectAppointment(null);
        }

        return false;
    }

    @Override
    public void showTimeTipTextView(final float y,
                                    final int roundToOnX) {
        // Removes the old tip first, so at most one tip is shown at a time.
        hideTimeTipTextView();

        final long timeMillis = CalendarFragmentUtils.calcRoundedTimeFromY(getTAG(),
                activity.getResources(),
                calendar,
                y,
                roundToOnX);
        // A zero result means no time could be computed for this y, so no tip is shown; the old
        // one has already been removed.
        if (timeMillis == 0) {
            return;
        }

        timeTipTextView = CalendarFragmentUtils.createTimeTipTextView(activity, timeMillis);

        // Tapping the tip dismisses it.
        timeTipTextView.setOnClickListener(v -> hideTimeTipTextView());

        CalendarFragmentUtils.addTimeTipTextView(hoursLayout, timeTipTextView, y);
    }

    @Override
    public void hideTimeTipTextView() {
        if (timeTipTextView != null) {
            hoursLayout.removeView(timeTipTextView);
            timeTipTextView = null;
        }
    }

    @Override
    public void onShowSystemMenuClick(View v,
                                      boolean isLongPress) {
        //N.A
    }

    @Override
    public void refreshFragment() {
        //N.A
    }

    @Override
    public Calendar dragEnterView(View v) {
        // Drags into any view map to the single displayed day.
        return calendar;
    }

    @Override
    public void setScrollToFirstAppointmentStart(boolean scrollToFirstAppointmentStart) {
        this.scrollToFirstAppointmentStart = scrollToFirstAppointmentStart;
    }

    @Override
    public boolean tapDown(View v,
                           float x,
                           float y) {
        // Returns false so that the touch is not consumed and other gestures still get it.
        showTimeTipTextView(y, ROUND_MINUTES_TO_ON_TAP);

        return false;
    }

    @Override
    public void dayViewSelected(View v) {
        if (!active) {
            return;
        }

        buildCalendar();
    }

    @Override
    public String getDisplayDate() {
        return CalendarFragmentUtils.getDisplayDate(activity.getResources(), calendar);
    }

    @Override
    public void buildCalendar() {
        Log.d(getTAG(), "buildCalendar");

        View v = getView();
        if (v == null) {
            Log.e(getTAG(), "buildCalendar: View is NULL !!!");
            return;
        }

        int currentWeekDay = calendar.get(Calendar.DAY_OF_WEEK);
        final String title = CalendarFragmentUtils.getWeekDay(resources, currentWeekDay);
        // The title view is looked up by resource name through getIdentifier.
        TextView dayDateTV = v.findViewById(resources.getIdentifier("title_day", "id", packageName));
        dayDateTV.setText(title);

        fillCalendarData();
    }

    @Override
    public void scrollTo(final int pos) {
        if (dayScrollView == null) {
            return;
        }

        // Posting defers the scroll until the scroll view has handled pending layout, so the
        // position is not lost.
        dayScrollView.post(() -> {
            Log.d(getTAG(), "scrollTo: " + pos);
            dayScrollView.scrollTo(0, pos);
        });
    }

    @Override
    public int getScrollPos() {
        return dayScrollView.getScrollY();
    }

    private void fillCalendarData() {
        Log.d(getTAG(), "fillCalendarData");

        // Stops the running time line before rebuilding, so it does not keep updating for a day
        // that is no longer shown.
        dayTimeLine.stop();

        allDayEventsLayout.removeAllViews();

        long startMillis = CalendarFragmentUtils.getStartOfDayMillis(calendar);
        long endMillis = CalendarFragmentUtils.getEndOfDayMillis(calendar);

        // Fetches the appointments between the start and the end of the shown day.
        appointmentsData = nataDB.appointmentGet(startMillis, endMillis, true);

        final int dayHourHeight = resources.getDimensionPixelSize(R.dimen.calender_day_hour_height);
        // Places all-day and timed appointments and returns the y of the first timed one; the
        // check below treats -1 as none found.
        final float firstAppointmentStartY = CalendarFragmentUtils.placeAppointmentsInDayLayout(activity,
                this,
                allDayEventsLayout,
                dayLayout,
                appointmentsData,
                this,
                dayHourHeight,
                this);

        //	scroll to first Appointment
        if (scrollToFirstAppointmentStart && firstAppointmentStartY > -1) {
            // Integer division snaps down to an hour boundary, e.g. y=250 with an hour height of
            // 100 gives 200, so the first appointment's hour starts at the top.
            final int finalScrollTo = ((int) firstAppointmentStartY / dayHourHeight) * dayHourHeight;
            scrollTo(finalScrollTo);
            dayScrollView.post(() -> {
                Log.d(getTAG(), "fillCalendarData: scroll to " + finalScrollTo);
                dayScrollView.scrollTo(0, finalScrollTo);
            });
        }

        // Reset even when nothing was scrolled, so later rebuilds keep the user's scroll position.
        scrollToFirstAppointmentStart = false;

        // Add current hour indication
        if (active && CalendarFragmentUtils.isCalendarCurrentDay(activity, calendar)) {
            // The current-time line runs only for the active fragment and only when the shown day
            // is today.
            dayTimeLine.runTimeLine(activity,
                    hoursLayout,
                    dayLayout,
                    dayHourHeight);
        }
    }

    @Override
    public List<RelativeLayout> getDaysLayoutList() {
        // A one-element list, because this view has a single day column.
        return Lists.newArrayList(dayLayout);
    }

    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // When the edit screen reports a deletion, the selection is dropped so it does not refer
        // to the removed appointment.
        if (requestCode == CalendarAppointmentAddActivity.INTENT_REQUEST_UPDATE && data != null) {
            String res = data.getStringExtra("RESULT");
            if (res != null && res.equals("RESULT_DELETED")) {
                selectedAppointment = null;
            }
        }
    }

    @Override
    public ScrollView getScrollView() {
        return dayScrollView;
    }
}

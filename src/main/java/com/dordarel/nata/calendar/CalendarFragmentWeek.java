/*
 * Shows one week of appointments as seven day columns, ordered from the user's configured first
 * day of week, and lets the user select a day, an appointment or a tap time. onCreateView finds
 * each column's views by resource name (a prefix plus 1..7) and registers them for selection and
 * context menus. buildCalendar moves a copy of the shared calendar back to the week start, labels
 * and styles each column, records the week's millisecond range and calls fillCalendarData, which
 * loads appointments by day of week and places them. Columns are numbered in display order, while
 * appointments and Calendar use DAY_OF_WEEK, so dayFromDayIndex and dayIndexFromDay convert
 * between the two. Navigation, day selection and drags move the calendar field and rebuild the
 * view, and a DayTimeLineManager draws the current-time line on today's column.
 */
package com.dordarel.nata.calendar;

import android.app.Activity;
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

import com.dordarel.nata.R;
import com.dordarel.nata.common.NataGeneralParams;
import com.dordarel.nata.common.NataScreenUtils;
import com.dordarel.nata.db.NataDB;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Also serves as the appointment click listener handed to the placement helper in
 * fillCalendarData, so touches on placed appointments arrive in appointmentOnTouch.
 */
public class CalendarFragmentWeek extends CalendarFragment implements IAppointmentClickListener {
    private static final String TAG_STATIC = CalendarFragmentWeek.class.getSimpleName();

    // Day view prefixes
    private static final String DAY_LAYOUT_PREFIX = "CalendarWeekDay";
    /**
     * Each prefix is joined with a column number 1..7 to form a resource entry name resolved
     * through getIdentifier, so the layout must define one view per prefix and column.
     */
    private static final String DAY_TITLE_LAYOUT_PREFIX = "title_day_layout_";
    private static final String DAY_DAY_PREFIX = "title_day_";
    private static final String DAY_DATE_PREFIX = "title_date_";
    private static final String DAY_ALL_DAY_PREFIX = "all_day_events_layout_";
    /**
     * Column bounds, also used as the wrap points when mapping columns to days of week.
     */
    private static final int DAY_INDEX_FIRST = 1;
    private static final int DAY_INDEX_LAST = 7;

    /**
     * Start of the first shown day and end of the seventh, set by buildCalendar; zero until the
     * first build, which fillCalendarData treats as no range.
     */
    private long fromMillis = 0;
    private long toMillis = 0;
    /**
     * When true, the next fillCalendarData scrolls to the earliest appointment; every fill clears
     * it, and nowPressed or the setter sets it again.
     */
    private boolean scrollToFirstAppointmentStart = true;

    /**
     * The seven column body layouts in display order, added in onCreateView and returned by
     * getDaysLayoutList.
     */
    private List<RelativeLayout> daysLayoutList;

    private CalendarDayTimeLine dayTimeLine = new CalendarDayTimeLine();

    private ScrollView weekScrollView;
    private RelativeLayout hoursLayout;
    private View fragmentView;

    /**
     * Keyed by Calendar DAY_OF_WEEK (1 Sunday..7 Saturday), not by column; null until
     * fillCalendarData runs.
     */
    private Map<Integer, AppointmentsData> appointmentsDaysMap = null;

    // Time tip text view
    private TextView timeTipTextView = null;

    // Currently selected day view ID
    private int selectedDayViewID;

    /**
     * False only while selectDay rebuilds, so moving the selection inside the same week restyles
     * headers without reloading or redrawing appointments.
     */
    private boolean isFillCalendarData = true;

    public CalendarFragmentWeek() {
        super();
        // Capacity of seven, one entry per column.
        daysLayoutList = new ArrayList<>(DAY_INDEX_LAST);
    }

    @Override
    protected String getTAG() {
        // The log tag includes whether this fragment is active.
        return TAG_STATIC + (active ? " (Active)" : " (NonActive)");
    }

    /*
     * This event is fired during the creation of a fragment (first).
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.layout_calendar_fragment_week, container, false);

        // Base-class fields used by the rest of this class are assigned here, from the hosting
        // activity.
        resources = getResources();
        activity = getActivity();
        nataDB = new NataDB(activity);
        packageName = activity.getPackageName();

        weekScrollView = fragmentView.findViewById(R.id.CalendarWeekScrollableContent);
        hoursLayout = fragmentView.findViewById(R.id.CalendarDayTimesLayout);
        // The hours column can be selected too, but getDayIndexByDayView gives 0 for it, so
        // selecting it moves no day.
        registerViewForSelection(hoursLayout);

        CalendarDaysOfWeekIterator daysOfWeekIterator = new CalendarDaysOfWeekIterator(activity);

        // Set day and date title views by constant prefixes
        for (int i = DAY_INDEX_FIRST; i <= DAY_INDEX_LAST; ++i) {
            // Set day title view Ids for all days
            String layoutDayName = DAY_LAYOUT_PREFIX + i;
            // Resolves CalendarWeekDay1..7 by name at run time; getIdentifier returns 0 when no
            // such id exists.
            int layoutDayID = resources.getIdentifier(layoutDayName, "id", packageName);
            RelativeLayout layoutDayView = fragmentView.findViewById(layoutDayID);

            daysLayoutList.add(layoutDayView);
            registerViewForSelection(layoutDayView);
            registerForContextMenu(layoutDayView);

            String titleDayLayoutName = DAY_TITLE_LAYOUT_PREFIX + i;
            int titleDayLayoutID = resources.getIdentifier(titleDayLayoutName, "id", packageName);
            LinearLayout titleLayout = fragmentView.findViewById(titleDayLayoutID);
            registerViewForSelection(titleLayout);
            registerForContextMenu(titleLayout);

            String titleDayName = DAY_DAY_PREFIX + i;
            int titleDayID = resources.getIdentifier(titleDayName, "id", packageName);
            // Each value from the iterator labels the next column; fillCalendarData walks a fresh
            // iterator in the same order to pick each column's appointments.
            if (daysOfWeekIterator.hasNext()) {
                int dayOfWeek = daysOfWeekIterator.next();

                TextView dayOfWeekTextView = fragmentView.findViewById(titleDayID);
                dayOfWeekTextView.setText(CalendarFragmentUtils.getWeekDay(resources, dayOfWeek));

                registerForContextMenu(dayOfWeekTextView);
            }
        }

        return fragmentView;
    }

    @Override
    public boolean viewSelected(View view, boolean fireActionBarListener) {
        // A user selection drops any selected appointment; drags pass false so the dragged
        // appointment stays selected.
        if (fireActionBarListener && selectedAppointment != null)
            selectAppointment(null);

        int viewId = view.getId();
        // Only a change of selected view moves the calendar; the id may be a column body or a
        // title layout, and buildCalendar resets it to the body id of the selected day.
        if (viewId != selectedDayViewID) {
            selectedDayViewID = viewId;
            dayViewSelected( view);
        }

        return false;
    }

    @Override
    public void showTimeTipTextView(float y, int timeRoundMinutes) {
        // Only one tip is shown at a time.
        hideTimeTipTextView();

        long roundedTimeFromY = CalendarFragmentUtils.calcRoundedTimeFromY(getTAG(), activity.getResources(), calendar, y, timeRoundMinutes);
        // A zero result means no time could be derived from y, so no tip is shown.
        if (roundedTimeFromY == 0) {
            return;
        }

        timeTipTextView = CalendarFragmentUtils.createTimeTipTextView(activity, roundedTimeFromY);
        // Tapping the tip dismisses it.
        timeTipTextView.setOnClickListener(view -> hideTimeTipTextView());

        CalendarFragmentUtils.addTimeTipTextView(hoursLayout, timeTipTextView, y);
    }

    @Override
    public void hideTimeTipTextView() {
        if (timeTipTextView == null)
            return;

        hoursLayout.removeView(timeTipTextView);
        timeTipTextView = null;
    }

    @Override
    public Calendar dragEnterView(View view) {
        // Moves the selected day to the column under the drag without clearing the dragged
        // appointment, then returns the updated calendar.
        viewSelected(view, false); // fireActionBarListener

        return calendar;
    }

    @Override
    public boolean tapDown(View view, float x, float y) {
        // The tap time is rounded to the same step the day view uses.
        showTimeTipTextView(y, CalendarFragmentDay.ROUND_MINUTES_TO_ON_TAP);
        // A new tap ends any pending appointment move.
        CalendarFragmentUtils.movedAppointment = null;

        return false;
    }

    @Override
    public void onCreateContextMenuSetTitle(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // With an appointment selected, the menu is titled with that appointment instead of a
        // time.
        if (selectedAppointment != null) {
            menu.setHeaderTitle(selectedAppointment.toDayDisplayString(activity, true, NataGeneralParams.getInstance(activity).isRTL()));
            return;
        }

        // Select add appointment time string
        long selectedTimeMillis = getTapTimeMillis(resources, calendar, getY());
        String timeString = CalendarAppointmentAddActivity.TIME_FORMAT.format(selectedTimeMillis);
        // Gives 1..7 only for a column body or title layout; for any other view the title stays
        // the bare time.
        int dayOfWeek = getDayIndexByDayView(view);
        View fragmentView = getView();

        // Build context menu title string: Day Index + timeString
        if (dayOfWeek > 0 && fragmentView != null) {
            String dateViewName = DAY_DATE_PREFIX + dayOfWeek;
            int dateViewId = resources.getIdentifier(dateViewName, "id", packageName);
            TextView dateTextView = fragmentView.findViewById(dateViewId);
            if (dateTextView != null) {
                String dateTitle = dateTextView.getText().toString();

                // The title becomes the column's date label, the add-time word and the formatted
                // time, separated by spaces.
                timeString = dateTitle
                        + " " + resources.getString(R.string.calendar_appointment_add_time) + " "
                        + timeString;
            }
        }
        menu.setHeaderTitle(timeString);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Inactive fragments ignore menu selections and report them as not handled.
        if (!active)
            return false;

        boolean result = super.onContextItemSelected(item);

        // Re-select the selected appointment
        selectAppointment(selectedAppointment);

        return result;
    }

    // Returns day index (1..7) by day view
    private int getDayIndexByDayView(View dayView) {
        // Parses the last character of the resource entry name: "CalendarWeekDay" is 15
        // characters, so "CalendarWeekDay3" (16 long) gives 3 from index 15; "title_day_layout_"
        // is 17, so "title_day_layout_5" gives 5 from index 17. Any other name returns 0, meaning
        // no column.
        int viewIt = dayView.getId();
        String layoutDayName = resources.getResourceEntryName(viewIt);
        if (layoutDayName.startsWith(DAY_LAYOUT_PREFIX) && layoutDayName.length() == 16) {  // "CalendarWeekDay[1..7]"
            return Integer.parseInt(layoutDayName.substring(15, 16));
        } else if (layoutDayName.startsWith(DAY_TITLE_LAYOUT_PREFIX) && layoutDayName.length() == 18) { // "title_day_layout_[1..7]"
            return Integer.parseInt(layoutDayName.substring(17, 18));
        }

        return 0;
    }

    // Changes the calendar view to day view
    @Override
    public void dayViewSelected( View view) {
        int dayIndex = getDayIndexByDayView(view);
        Log.d(getTAG(), "dayViewSelected: dayIndex=" + dayIndex);
        // Views without a column (index 0) leave the date unchanged.
        if (dayIndex > 0) {
            selectDay(dayIndex);
        }
    }

    // Returns number day (1..7) from day index (1..7)
    private int dayFromDayIndex(int dayIndex) {
        // Maps a display column to Calendar DAY_OF_WEEK. With Monday first, column 1 gives 2
        // (Monday) and column 7 wraps from 8 to 1 (Sunday); with Saturday first, column 1 wraps
        // from 0 to 7 (Saturday) and column 2 gives 1; any other setting returns the column
        // unchanged.
        CalendarFirstDayOfWeek firstDayOfWeek = NataGeneralParams.getInstance(activity).getFirstDayOfWeek();
        final int dayAtCol1;
        switch (firstDayOfWeek) {
            case SATURDAY:
                // [1,2,3,4,5,6,7] to [7,1,2,3,4,5,6]
                dayAtCol1 = dayIndex - 1;
                if (dayAtCol1 < DAY_INDEX_FIRST) {
                    return DAY_INDEX_LAST;
                }

                return dayAtCol1;
            case MONDAY:
                // [1,2,3,4,5,6,7] to [2,3,4,5,6,7,1]
                dayAtCol1 = dayIndex + 1;
                if (dayAtCol1 > DAY_INDEX_LAST) {
                    return DAY_INDEX_FIRST;
                }

                return dayAtCol1;
            case SUNDAY:
            default:
                return dayIndex;
        }
    }

    // Returns day index (1..7) from number day (1..7)
    private int dayIndexFromDay(int day) {
        // Reverse mapping from number day (1..7) to day Index (1..7)
        CalendarFirstDayOfWeek firstDayOfWeek = NataGeneralParams.getInstance(activity).getFirstDayOfWeek();
        // Inverse of dayFromDayIndex: with Saturday first, Saturday (7) wraps to column 1 and
        // Sunday (1) goes to column 2; with Monday first, Sunday (1) wraps to column 7.
        switch (firstDayOfWeek) {
            case SATURDAY:
                // [1, 2, 3, 4, 5, 6, 7] to [2, 3, 4, 5, 6, 7, 1]
                int dayAtCol1 = day + 1;
                if (dayAtCol1 > DAY_INDEX_LAST) {
                    return DAY_INDEX_FIRST;
                }

                return dayAtCol1;
            case MONDAY:
                // [1, 2, 3, 4, 5, 6, 7] to [7, 1, 2, 3, 4, 5, 6]
                dayAtCol1 = day - 1;
                if (dayAtCol1 < DAY_INDEX_FIRST) {
                    return DAY_INDEX_LAST;
                }

                return dayAtCol1;
            case SUNDAY:
            default:
                return day; // For default return number day (1..7)
        }
    }

    @Override
    public void appointmentOnTouch(AppointmentBase appointment) {
        if (!active)
            return;

        // Appointments carry a DAY_OF_WEEK, so it is turned into the display column before that
        // column's body layout id is resolved.
        int dayIndex = dayIndexFromDay(appointment.getDayOfWeek());
        String dayViewName = DAY_LAYOUT_PREFIX + dayIndex;
        int dayViewId = resources.getIdentifier(dayViewName, "id", packageName);

        // Touching an appointment in another column first moves the calendar to that day and
        // rebuilds the headers.
        if (dayViewId != selectedDayViewID) {
            selectedDayViewID = dayViewId;
            selectDay(dayIndex);
        }

        // Touching the appointment that is already selected (same ID) changes nothing more.
        if (selectedAppointment != null && selectedAppointment.getID() == appointment.getID())
            return;

        selectAppointment(appointment);
    }

    private void selectDay(int dayIndex) {
        CalendarFirstDayOfWeek firstDayOfWeek = NataGeneralParams.getInstance(activity).getFirstDayOfWeek();
        // This is the DAY_OF_WEEK of the calendar's selected date, not of the device's today.
        final int todayDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

        // The offset is the column difference between target and current day, corrected per
        // first-day setting below; with Sunday first, columns equal DAY_OF_WEEK, so the raw
        // difference stands.
        int selectedTimeAddDays = dayIndex - todayDayOfWeek;

        switch (firstDayOfWeek) {
            case SUNDAY:
                break;
            // With Saturday first, Saturday sits in column 1 and every other day d in column d +
            // 1; for example, from Tuesday (3, column 4) to column 1: 1 - 3 - 1 = -3, landing on
            // Saturday.
            case SATURDAY:
                // [1, 2, 3, 4, 5, 6, 7] to [2, 3, 4, 5, 6, 7, 1]
                if (todayDayOfWeek == Calendar.SATURDAY) {
                    // Saturday is in the first column: +7 - 1 = +6
                    selectedTimeAddDays = selectedTimeAddDays + DAY_INDEX_LAST - 1;
                } else {
                    selectedTimeAddDays = selectedTimeAddDays - 1;
                }
                break;
            // With Monday first, Sunday sits in column 7 and other days d in column d - 1; for
            // example, from Wednesday (4, column 3) to column 5: 5 - 4 + 1 = +2, Friday; from
            // Sunday to column 1: 1 - 1 - 7 + 1 = -6, Monday of the same week.
            case MONDAY:
                // [1, 2, 3, 4, 5, 6, 7] to [7, 1, 2, 3, 4, 5, 6]
                if (todayDayOfWeek == Calendar.SUNDAY) {
                    // Sunday is in the last column: -7 + 1 = -6
                    selectedTimeAddDays = selectedTimeAddDays - DAY_INDEX_LAST + 1;
                } else {
                    selectedTimeAddDays = selectedTimeAddDays + 1;
                }
                break;
        }

        calendar.add(Calendar.DAY_OF_MONTH, selectedTimeAddDays);

        // The week itself is unchanged, so the rebuild skips reloading appointments; the flag is
        // then restored so later builds fill data again.
        isFillCalendarData = false;
        buildCalendar();
        isFillCalendarData = true;
    }

    @Override
    protected void selectAppointment(AppointmentBase appointment) {
        // Reads the map stored by the last fillCalendarData.
        selectedAppointment = appointment;
        for (int i = DAY_INDEX_FIRST; i <= DAY_INDEX_LAST; i++) {
            // The map is keyed by DAY_OF_WEEK, so each column is translated first; columns without
            // appointments pass null to the helper.
            AppointmentsData dayAppointments = appointmentsDaysMap.get(dayFromDayIndex(i));

            String allDayEventsLayoutName = DAY_ALL_DAY_PREFIX + i;
            int allDayEventsLayoutID = resources.getIdentifier(allDayEventsLayoutName, "id", packageName);
            LinearLayout allDayEventsLayout = fragmentView.findViewById(allDayEventsLayoutID);
            // Applied to every column, in both the all-day strip and the timed body, whether or
            // not the appointment is in that column.
            CalendarFragmentUtils.selectAppointment(activity, dayAppointments, selectedAppointment, allDayEventsLayout);

            String dayLayoutName = DAY_LAYOUT_PREFIX + i;
            int dayLayoutID = resources.getIdentifier(dayLayoutName, "id", packageName);
            RelativeLayout dayLayout = fragmentView.findViewById(dayLayoutID);
            CalendarFragmentUtils.selectAppointment(activity, dayAppointments, selectedAppointment, dayLayout);
        }
    }

    @Override
    public void buildCalendar() {
        // Stops the running time line before rebuilding; a new one starts below only if today
        // falls in the shown week.
        dayTimeLine.stop();

        Calendar weekStartCalendar = (Calendar) calendar.clone();

        int startDayOfWeek = NataGeneralParams.getInstance(activity).getFirstDayOfWeek().getValue();
        int currentDayOfWeek = weekStartCalendar.get(Calendar.DAY_OF_WEEK);
        // Steps the copy back one day at a time until it reaches the configured first day, for
        // example from Wednesday (4) with Monday (2) first it goes back two days.
        while (currentDayOfWeek != startDayOfWeek) {
            weekStartCalendar.add(Calendar.DAY_OF_MONTH, -1);
            currentDayOfWeek = weekStartCalendar.get(Calendar.DAY_OF_WEEK);
        }

        View fragmentView = getView();
        if (fragmentView == null) {
            Log.e(getTAG(), "View is NULL !!!");
            return;
        }

        int selectedDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

        // Pixel height of one hour row, shared by appointment placement, scrolling and the time
        // line.
        int hourHeight = resources.getDimensionPixelSize(R.dimen.calender_week_day_hour_height);

        // Body layouts indexed 0..6 in display order for the time line; dayOfTimeLine stays -1
        // unless today is in this week.
        RelativeLayout[] currentDayLayoutArray = new RelativeLayout[7];
        int dayOfTimeLine = -1;
        int layoutIndex = 0;
        // Set day and date title views by constant prefixes
        for (int i = DAY_INDEX_FIRST; i <= DAY_INDEX_LAST; ++i) {
            // Set day title date Ids for all days
            String dateViewName = DAY_DATE_PREFIX + i;
            int dateViewId = resources.getIdentifier(dateViewName, "id", packageName);

            // The range is set before the date view check, so it is recorded even when a label is
            // missing; from is the start of the first day and to is the end of the seventh.
            if (i == DAY_INDEX_FIRST) {
                fromMillis = CalendarFragmentUtils.getStartOfDayMillis(weekStartCalendar);
            } else if (i == DAY_INDEX_LAST) {
                toMillis = CalendarFragmentUtils.getEndOfDayMillis(weekStartCalendar);
            }

            TextView dateTextView = fragmentView.findViewById(dateViewId);
            if (dateTextView == null) {
                Log.e(getTAG(), "EditText (" + dateViewId + ") is NULL !!!");
                continue;
            }

            int dayOfMonth = weekStartCalendar.get(Calendar.DAY_OF_MONTH);
            int dayOfMonthMonth = weekStartCalendar.get(Calendar.MONTH);

            String dayOfDate = dayOfMonth + " " + CalendarFragmentUtils.getMonthShortString(resources, dayOfMonthMonth);

            dateTextView.setText(dayOfDate);

            // Reset date title background
            String dayLayoutName = DAY_LAYOUT_PREFIX + i;
            int dayLayoutId = resources.getIdentifier(dayLayoutName, "id", packageName);
            RelativeLayout dayLayout = fragmentView.findViewById(dayLayoutId);

            int dayOfWeek = dayFromDayIndex(i);
            // Only the active fragment highlights the column of the selected date, and it records
            // that column's body id as the selected view.
            if (!active || dayOfWeek != selectedDayOfWeek) {
                dayLayout.setBackgroundResource(R.drawable.solid_border_title);
            } else {
                selectedDayViewID = dayLayoutId;
                dayLayout.setBackgroundResource(R.drawable.calendar_day_selected);
            }

            // Set style of date view
            switch (CalendarFragmentUtils.getDayType(activity, weekStartCalendar)) {
                case PAST:
                    NataScreenUtils.setTextAppearance(activity, dateTextView, R.style.CalendarWeekDateTitleTextPast);
                    dateTextView.setBackgroundResource(R.drawable.calendar_week_day_past_oval_background);
                    break;
                case FUTURE:
                    NataScreenUtils.setTextAppearance(activity, dateTextView, R.style.CalendarWeekDateTitleTextFuture);
                    dateTextView.setBackgroundResource(R.drawable.calendar_week_day_future_oval_background);
                    break;
                case TODAY:
                    NataScreenUtils.setTextAppearance(activity, dateTextView, R.style.CalendarWeekDateTitleTextCurrent);
                    dateTextView.setBackgroundResource(R.drawable.calendar_week_day_current_oval_background);
                    dayOfTimeLine = layoutIndex;
                    break;
                default:
                    break;
            }

            currentDayLayoutArray[layoutIndex++] = dayLayout;
            // Advances the copy to the next column's date.
            weekStartCalendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        if (isFillCalendarData) {
            fillCalendarData(hourHeight);
        }

        // The time line is drawn only when today is in the shown week.
        if (dayOfTimeLine > -1) {
            DayTimeLineManager dayTimeLineManager = new DayTimeLineManager(activity, hoursLayout, hourHeight, currentDayLayoutArray, dayOfTimeLine);
            dayTimeLineManager.runTimeLine();
        }
    }

    // Manage runTimeLine by current day
    // Show time line on current day, go to next day on end of day
    private class DayTimeLineManager implements ICalendarDayTimeLineListener {
        // Context
        private Activity activity;

        private RelativeLayout hoursLayout;
        private int hourHeight;

        /**
         * Column bodies for indices 0..6; the line moves along them one day at a time.
         */
        private RelativeLayout[] dayLayoutArray;
        // Current day layout index
        private int dayLayoutIndex;

        DayTimeLineManager(Activity activity, RelativeLayout hoursLayout, int hourHeight, RelativeLayout[] dayLayoutArray, int dayLayoutIndex) {
            this.activity = activity;
            this.hoursLayout = hoursLayout;
            this.hourHeight = hourHeight;
            this.dayLayoutArray = dayLayoutArray;
            this.dayLayoutIndex = dayLayoutIndex;
        }

        void runTimeLine() {
            Log.d(getTAG(), "DayTimeLineManager: runTimeLine dayLayoutIndex=" + dayLayoutIndex);
            // Draws the line in the current column, then registers for its day-end callback, which
            // advances the index and calls this again.
            dayTimeLine.runTimeLine(activity, hoursLayout, dayLayoutArray[dayLayoutIndex], hourHeight);
            dayTimeLine.setTimeLineListener(this);
        }

        // Daily end of dayLayout time line and start at next day
        @Override
        public void dayEnded() {
            Log.i(getTAG(), "DayTimeLineManager: dayEnded dayLayoutIndex=" + dayLayoutIndex);
            // Moves to the next column at each day end. After the last column (index 6) the
            // displayed week has passed, so the line stops.
            if (dayLayoutIndex + 1 < DAY_INDEX_LAST) {
                ++dayLayoutIndex;
            } else {
                dayTimeLine.stop();
                return;
            }

            runTimeLine();
        }
    }

    @Override
    public void scrollTo(int scrollPos) {
        // Does nothing before onCreateView has found the scroll view.
        if (weekScrollView == null)
            return;

        // Posted so the scroll runs after the current message queue work, such as a pending
        // layout.
        weekScrollView.post(() -> {
            Log.d(getTAG(), "scrollTo: " + scrollPos);
            weekScrollView.scrollTo(0, scrollPos);
        });
    }

    @Override
    public int getScrollPos() {
        return weekScrollView.getScrollY();
    }

    private void fillCalendarData(int hourHeight) {
        // There is no range until buildCalendar has run, so nothing is loaded.
        if (fromMillis == 0 || toMillis == 0)
            return;

        View fragmentView = getView();
        if (fragmentView == null) {
            Log.e(getTAG(), "View is NULL !!!");
            return;
        }

        // Retrieve the appointments of the view period by day
        appointmentsDaysMap = nataDB.appointmentGetDays(false, fromMillis, toMillis, true);

        // Earliest appointment start position
        float appointmentFirstMinute = 0;

        // A fresh iterator gives each column's DAY_OF_WEEK in the same order used for the titles
        // in onCreateView, and that value is the key into appointmentsDaysMap.
        CalendarDaysOfWeekIterator daysOfWeekIt = new CalendarDaysOfWeekIterator(activity);

        for (int i = DAY_INDEX_FIRST; i <= DAY_INDEX_LAST; i++) {
            // Retrieve all days layouts
            String dayLayoutName = DAY_LAYOUT_PREFIX + i;
            int dayLayoutID = resources.getIdentifier(dayLayoutName, "id", packageName);
            RelativeLayout dayLayout = fragmentView.findViewById(dayLayoutID);

            // All day events layout
            String allDayEventsLayoutName = DAY_ALL_DAY_PREFIX + i;
            int allDayEventsLayoutID = resources.getIdentifier(allDayEventsLayoutName, "id", packageName);
            LinearLayout allDayEventsLayout = fragmentView.findViewById(allDayEventsLayoutID);

            // Clear all views on layout
            allDayEventsLayout.removeAllViews();
            // Both layouts are cleared before the null check, so columns that now have no
            // appointments lose their old views.
            dayLayout.removeAllViews();

            // Build the visual layout for a day
            if (daysOfWeekIt.hasNext()) {
                int dayOfWeek = daysOfWeekIt.next();
                AppointmentsData dayAppointments = appointmentsDaysMap.get(dayOfWeek);
                if (dayAppointments == null)
                    continue;

                // Places timed and all-day appointments and returns the earliest start position;
                // results of -1 and below are ignored. This fragment is passed for each callback
                // the helper takes.
                float minuteFirst = CalendarFragmentUtils.placeAppointmentsInDayLayout(
                        activity, this, allDayEventsLayout, dayLayout, dayAppointments, this, hourHeight, this);

                // Check first minute
                if (minuteFirst > -1 && (appointmentFirstMinute == 0 || appointmentFirstMinute > minuteFirst)) {
                    appointmentFirstMinute = minuteFirst;
                }
            }
        }

        if (scrollToFirstAppointmentStart && appointmentFirstMinute > 0) {
            int hourFirst = (int) appointmentFirstMinute;
            // Integer division snaps to the top of that hour row: with hourHeight 60, a first
            // position of 250 scrolls to 4 * 60 = 240.
            final int scrollPos = hourFirst / hourHeight * hourHeight;

            // Posted so the scroll applies after the new appointment views are laid out.
            weekScrollView.post(() -> {
                Log.d(getTAG(), "fillCalendarData: scroll to " + scrollPos);
                weekScrollView.scrollTo(0, scrollPos);
            });
        }
        // Cleared even when nothing scrolled, so later rebuilds keep the user's scroll position
        // until the flag is set again.
        scrollToFirstAppointmentStart = false;
    }

    @Override
    public void onShowSystemMenuClick(View view, boolean show) {
    }

    // Refresh Fragment Interface
    @Override
    public void refreshFragment() {
    }

    // Activity Result callback
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Check result request key
        switch (requestCode) {
            case CalendarAppointmentAddActivity.INTENT_REQUEST_UPDATE:
                if (data == null)
                    return;

                String result = data.getStringExtra("RESULT");
                // A deleted appointment must not stay selected.
                if (result != null && result.equals("RESULT_DELETED")) {
                    selectedAppointment = null;
                }
                break;
            default:
        }
    }

    @Override
    public List<RelativeLayout> getDaysLayoutList() {
        return daysLayoutList;
    }

    @Override
    public ScrollView getScrollView() {
        return weekScrollView;
    }

    @Override
    public void newAdded() {
        // Rebuilds the week, including its appointments, after an appointment is added.
        buildCalendar();
    }

    @Override
    public void incrementCalendar() {
        // Moves a whole week; buildCalendar later aligns it to the week's first day.
        calendar.add(Calendar.DAY_OF_MONTH, 7);
    }

    @Override
    public void decrementCalendar() {
        calendar.add(Calendar.DAY_OF_MONTH, -7);
    }

    @Override
    public void nextPressed() {
        incrementCalendar();
        buildCalendar();
        // A tip left from the previous week would not match the shown days.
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
        // Turns the scroll to the earliest appointment back on for this rebuild.
        scrollToFirstAppointmentStart = true;

        buildCalendar();
        hideTimeTipTextView();
    }

    @Override
    public long getNewTimeMillis() {
        Log.d(getTAG(), "getNewTimeMillis: " + getCalendarTime());
        // Derived from the shown time tip together with the calendar's date.
        return CalendarFragmentUtils.getNewTimeMillisFromTimeTipTextView(timeTipTextView, calendar);
    }

    @Override
    public String getDisplayDate() {
        // Builds "day month year" with the full month name, taken from the selected date rather
        // than from the week start.
        int year = calendar.get(Calendar.YEAR);
        int monthOfYear = calendar.get(Calendar.MONTH);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

        StringBuilder builder = new StringBuilder();
        builder.append(dayOfMonth)
                .append(" ")
                .append(CalendarFragmentUtils.getMonthString(resources, monthOfYear))
                .append(" ")
                .append(year);
        return builder.toString();
    }

    @Override
    public void setScrollToFirstAppointmentStart(boolean scrollToFirstAppointmentStart) {
        this.scrollToFirstAppointmentStart = scrollToFirstAppointmentStart;
    }
}

/*
 * Shows one month as a grid of 6 rows by 7 columns of day cells. Each cell holds its date number,
 * up to a set number of appointment lines from NataDB, and a "+N" label for any appointments
 * beyond that limit. onCreateView inflates the layout, reads sizes from resources, fills the
 * weekday titles and adds a global layout listener. Whenever fragmentViewNeedToUpdate is set, that
 * listener takes the screen width, picks the line limit from ad visibility, wires up the cell
 * wrappers and calls buildCalendar. buildCalendar stores each wrapper's day number as its tag,
 * with 0 for empty cells; the click listener, viewSelected, dayViewSelected and selectDay all read
 * that tag. Month navigation moves the shared calendar and rebuilds, while the scroll, drag and
 * time-tip hooks do nothing here.
 */
package com.dordarel.nata.calendar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.dordarel.nata.R;
import com.dordarel.nata.common.NataGeneralParams;
import com.dordarel.nata.common.NataScreenUtils;
import com.dordarel.nata.db.NataDB;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class CalendarFragmentMonth extends CalendarFragment
{
    private static final String TAG_STATIC = "CalendarMonth";
    /**
     * Six rows are enough for any month: a 31-day month whose first day lands in column 7 ends in
     * row 6. Rows and columns are counted from 1 in the view ids built below.
     */
    private static final int ROWS = 6;
    private static final int COLUMNS = 7;
    /**
     * These match the Calendar.DAY_OF_WEEK range 1..7. They bound the title loop and the
     * wrap-around in buildCalendar, and DAY_INDEX_FIRST also moves the calendar to day 1.
     */
    private static final int DAY_INDEX_FIRST = 1;
    private static final int DAY_INDEX_LAST = 7;
    private static final String DAY_TITLE_PREFIX = "title_col_";
    /**
     * Appointment lines and "+N" labels added at run time carry this tag, so
     * removeTextViewLinesFromLayout can strip just those views before each rebuild.
     */
    private static final String LINE_TAG = "_line_";

    private Resources resources = null;
    private View fragmentView;
    /**
     * Starts true so the first layout pass builds the grid. refreshFragment and
     * onShowSystemMenuClick set it again so the next layout pass rebuilds; the listener clears it.
     */
    private boolean fragmentViewNeedToUpdate = true;
    private int displayWidthPixels = 0;
    /**
     * Stays 0 until the layout listener has run. buildCalendar returns at once while it is 0, so
     * it acts as a "screen measured" flag.
     */
    private int colWidth = 0;
    /**
     * Chosen on each rebuild pass from the with-ads or no-ads resource value below.
     */
    private int appointmentsVisibleRows = 0;
    private int appointmentsVisibleRowsWithAds;
    private int appointmentsVisibleRowsNoAds;
    private int appointmentMarginTop;
    private int appointmentMarginBottom;
    private int appointmentMarginSides;
    private int additionalMarginSides;
    private int additionalMarginBottom;

    @Override
    protected String getTAG() { return TAG_STATIC + (active ? " (Actv)" : " (NoActv)"); }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.layout_calendar_fragment_month, container, false);

        resources = getResources();
        activity = getActivity();
        nataDB = new NataDB(activity);

        packageName = activity.getPackageName();
        appointmentsVisibleRowsWithAds = this.resources.getInteger(R.integer.calender_month_day_cell_line_max_with_ads);
        appointmentsVisibleRowsNoAds = this.resources.getInteger(R.integer.calender_month_day_cell_line_max_no_ads);
        appointmentMarginTop = resources.getDimensionPixelSize(R.dimen.calender_month_day_cell_line_margin_top);
        appointmentMarginBottom = resources.getDimensionPixelSize(R.dimen.calender_month_day_cell_line_margin_bottom);
        appointmentMarginSides = resources.getDimensionPixelSize(R.dimen.calender_month_day_cell_line_margin_sides);
        additionalMarginSides = resources.getDimensionPixelSize(R.dimen.calender_month_day_cell_line_additional_margin_sides);
        additionalMarginBottom = resources.getDimensionPixelSize(R.dimen.calender_month_day_cell_line_additional_margin_bottom);

        // All views here are found by resource name through getIdentifier, because their ids
        // follow numbered patterns.
        int layoutResId = resources.getIdentifier("title_row", "id", packageName);
        LinearLayout title_layout = (LinearLayout)fragmentView.findViewById(layoutResId);

        // The iterator gives weekdays in display order. Title columns 1..7 are filled only while
        // it still has values.
        CalendarDaysOfWeekIterator daysOfWeek = new CalendarDaysOfWeekIterator(activity);
        for (int i = DAY_INDEX_FIRST; i <= DAY_INDEX_LAST; i++) {
            if (daysOfWeek.hasNext()) {
                int day_of_week = daysOfWeek.next();
                String text = DAY_TITLE_PREFIX + i;
                int resId = resources.getIdentifier(text, "id", packageName);
                String displayDay = CalendarFragmentUtils.getWeekDay(resources, day_of_week);
                TextView edt = (TextView) title_layout.findViewById(resId);
                edt.setText(displayDay);
            }
        }

        // This runs on every global layout pass but returns at once unless
        // fragmentViewNeedToUpdate is set. It clears the flag at the end, so repeated layouts do
        // not rebuild the grid.
        fragmentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // True on the first pass so the cell wrappers get their listeners once. Later passes
            // skip that unless the top-left wrapper has no tag yet.
            private boolean first = true;

            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout()
            {
                Log.d(getTAG(), "onGlobalLayout: fragmentViewNeedToUpdate=" + fragmentViewNeedToUpdate);
                if (!fragmentViewNeedToUpdate) { return; }

                DisplayMetrics displayMetrics = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                displayWidthPixels = displayMetrics.widthPixels;

                AdView mAdView;
                if (activity instanceof CalendarActivity) {
                    CalendarActivity calendarActivity = (CalendarActivity)activity;
                    mAdView = calendarActivity.getAdView();
                }
                else {
                    mAdView = (AdView) activity.findViewById(R.id.adView);
                }

                // A hidden ad view counts as height 0.
                int adViewHeight = 0;
                if (mAdView.getVisibility() == View.VISIBLE) {
                    // Passing 0 for both specs asks for an unspecified measure, so this gives the
                    // ad's wanted height even if it has not been laid out yet.
                    mAdView.measure(0, 0);
                    adViewHeight = mAdView.getMeasuredHeight();
                }

                // Integer division, for example 1080 / 7 = 154. Here it only serves as the
                // non-zero signal that buildCalendar checks.
                colWidth = (displayWidthPixels / COLUMNS);
                // An ad whose measured height is 0 also selects the no-ads limit.
                appointmentsVisibleRows = (adViewHeight == 0 ? appointmentsVisibleRowsNoAds : appointmentsVisibleRowsWithAds);

                Log.d(getTAG(), "appointmentsVisibleRows:    " + appointmentsVisibleRows);
                for (int row = 1; row <= ROWS; row++) {
                    for (int col = 1; col <= COLUMNS; col++) {
                        String cell = "cell_wrapper_" + row + "_" + col;
                        int cellResId = resources.getIdentifier(cell, "id", packageName);
                        View view = fragmentView.findViewById(cellResId);
                        // A null tag means buildCalendar has not tagged these wrappers yet, so the
                        // listeners are registered again.
                        if (row == 1 && col == 1 && view.getTag() == null) {
                            first = true;
                        }
                        if (first) {
                            registerViewForSelection(view);
                            registerForContextMenu(view);
                            // Empty cells carry tag 0 and ignore clicks. Dated cells open the day
                            // popup for the fragment's current calendar date.
                            view.setOnClickListener(v -> { if ((int) v.getTag() > 0) showDayFragment(); });
                        }
                    }
                }

                // Runs after colWidth has been set, so buildCalendar does not take its early
                // return.
                buildCalendar();
                first = false;
                fragmentViewNeedToUpdate = false;
            }
        });

        return fragmentView;
    }

    @Override
    public void setActive(boolean active) {
        super.setActive(active);
        // A fragment that is no longer active keeps no selected appointment.
        if (!active) {
            selectedAppointment = null;
        }
    }

    @Override
    public boolean viewSelected(View view, boolean isEmpty) {
        // The tag is the day number that buildCalendar set, or 0 for an empty cell. The method
        // always returns false.
        int view_tag = (int)view.getTag();
        if (view_tag > 0) {
            dayViewSelected(view);
            traceDebugTreeHeight(view, 0);
        }
        return false;
    }

    //region DEBUG TRACE
    private void traceDebugTreeHeight(View view, int level)
    {
        int height = view.getHeight();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < level; i++) {
            sb.append(" . ");
        }
        if (view instanceof TextView) {
            TextView textView = (TextView)view;
            sb.append(textView.getText().toString());
        }
        else {
            sb.append(view.getClass().getSimpleName());
        }
        sb.append(": ").append(height);
        System.out.println(sb);
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = viewGroup.getChildCount() - 1; i >= 0; i--) {
                View childView = viewGroup.getChildAt(i);
                traceDebugTreeHeight(childView, level + 1);
            }
        }
    }
    //endregion DEBUG TRACE

    @Override
    public long getNewTimeMillis() {
        Log.d(getTAG(), "getNewTimeMillis: " + this.getCalendarTime());
        // Returns the selected day's time; the log line uses getCalendarTime only for output.
        return calendar.getTimeInMillis();
    }

    @Override
    public long getTapTimeMillis(Resources resources, Calendar calendar, float y) {
        // The month grid has no time axis, so the tap position and resources are ignored and the
        // given calendar's time is returned as it is.
        return calendar.getTimeInMillis();
    }

    @Override
    public void onCreateContextMenuSetTitle(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // The header uses the same "day month-name year" text as getDisplayDate.
        menu.setHeaderTitle(getDisplayDate());
    }

    @Override
    public void newAdded() {
        buildCalendar();
    }

    @Override
    public void incrementCalendar() {
        // Calendar.add clamps the day to the new month's length, so day 31 becomes day 30 when the
        // next month has 30 days.
        calendar.add(Calendar.MONTH, 1);
    }

    @Override
    public void decrementCalendar() {
        calendar.add(Calendar.MONTH, -1);
    }

    @Override
    public void nextPressed() {
        incrementCalendar();
        buildCalendar();
    }

    @Override
    public void prevPressed() {
        decrementCalendar();
        buildCalendar();
    }

    @Override
    public void nowPressed() {
        // Only rebuilds the grid from whatever date calendar already holds; it does not change the
        // date itself.
        buildCalendar();
    }

    @Override
    public String getDisplayDate() {
        int currentYear = calendar.get(Calendar.YEAR);
        int currentMonth = calendar.get(Calendar.MONTH);
        // For example, day 5 of the month with year Y gives "5 <month name> Y".
        String text = "" + calendar.get(Calendar.DATE) + " " +
                CalendarFragmentUtils.getMonthString(resources, currentMonth) + " " +
                currentYear;
        return text;
    }

    /**
     * The methods from here down to tapDown are empty or return 0, null or false, because the
     * month grid has no scroll view, drag target or time tip.
     */
    @Override
    public void setScrollToFirstAppointmentStart(boolean scrollToFirstAppointmentStart) {
    }

    @Override
    public int getScrollPos() {
        return 0;
    }

    @Override
    public void scrollTo(final int position) {
    }

    @Override
    public ScrollView getScrollView() { return null; }

    @Override
    public Calendar dragEnterView(View v) {
        return null;
    }

    @Override
    public void showTimeTipTextView(float touchY, int top) {
    }

    @Override
    public void hideTimeTipTextView() {
    }

    @Override
    public boolean tapDown(View v, float picker_x, float picker_y) {
        return false;
    }

    @Override
    public void dayViewSelected(View view) {
        try {
            // The tag is the cell's day number. Tag 0 (an empty cell) or the day already selected
            // leaves everything unchanged.
            int day = (int) view.getTag();
            if (day > 0 && calendar.get(Calendar.DATE) != day)
            {
                // Clamps to the month's length, for example day 31 becomes 30 in a 30-day month,
                // before selectDay repaints the highlight.
                int maxDays = calendar.getActualMaximum(Calendar.DATE);
                if (day > maxDays) {
                    calendar.set(Calendar.DATE, maxDays);
                }
                else {
                    calendar.set(Calendar.DATE, day);
                }
                selectDay();
            }
        }
        catch (Exception e) {
            // Any exception, for example from a wrapper whose tag is still null, is logged and the
            // selection stays as it was.
            Log.e(getTAG(), ": ", e);
        }
    }

    @Override
    public void onShowSystemMenuClick(View view, boolean isEmpty) {
        // Only marks the grid stale; the rebuild happens on the next global layout pass.
        fragmentViewNeedToUpdate = true;
    }

    @Override
    public void refreshFragment() {
        fragmentViewNeedToUpdate = true;
    }

    private void showDayFragment() {
        Context context = activity.getApplicationContext();
        Intent intent = new Intent(context, CalendarFragmentMonthDayPopup.class);
        // The popup shows its title and list only when this value is greater than 0.
        intent.putExtra(CalendarFragmentMonthDayPopup.INTENT_TIME_IN_MILLIS, calendar.getTimeInMillis());
        this.startActivity(intent);
    }

    @Override
    public List<RelativeLayout> getDaysLayoutList() { return null; }

    @Override
    public void buildCalendar()
    {
        Log.d(getTAG(), "buildCalendar: Refresh - colWidth=" + colWidth);

        // Before the first layout pass nothing is measured, so nothing is built.
        if (colWidth == 0) { return; }

        // A copy is used so that stepping through the month does not move the selected date.
        Calendar mOnCreatecalendar = (Calendar)calendar.clone();
        int maxDays = mOnCreatecalendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        // The query range runs from the start of day 1 to the end of the last day. The copy is
        // left on day 1 for the weekday lookup and the per-cell walk.
        mOnCreatecalendar.set(Calendar.DATE, maxDays);
        long end_time = CalendarFragmentUtils.getEndOfDayMillis(mOnCreatecalendar);
        mOnCreatecalendar.set(Calendar.DATE, DAY_INDEX_FIRST);
        long start_time = CalendarFragmentUtils.getStartOfDayMillis(mOnCreatecalendar);

        // The result is looked up by day-of-month number further down.
        Map<Integer, AppointmentsData> daysMap = nataDB.appointmentGetDays(true, start_time, end_time, true);
        // Calendar numbers weekdays 1 = Sunday to 7 = Saturday. With a Sunday-first week this is
        // the column of day 1.
        int dayOfWeekIndex = mOnCreatecalendar.get(Calendar.DAY_OF_WEEK);

        // Shift the weekday of the 1st so it matches the configured first column
        switch(NataGeneralParams.getInstance(activity).getFirstDayOfWeek()) {
            case SATURDAY:
                // With a Saturday-first week, a month starting on Saturday (7) goes to 8 and wraps
                // to column 1.
                dayOfWeekIndex++;
                if (dayOfWeekIndex > DAY_INDEX_LAST) {
                    dayOfWeekIndex = DAY_INDEX_FIRST;
                }
                break;
            case MONDAY:
                // With a Monday-first week, a month starting on Sunday (1) goes to 0 and wraps to
                // column 7.
                dayOfWeekIndex--;
                if (dayOfWeekIndex < DAY_INDEX_FIRST) {
                    dayOfWeekIndex = DAY_INDEX_LAST;
                }
                break;
            default:
                break;
        }

        int current_day = calendar.get(Calendar.DAY_OF_MONTH);

        View rootView = this.getView();
        if (rootView == null) {
            Log.e(getTAG(), "View is NULL !!!" );
            return;
        }

        boolean isRTL = NataGeneralParams.getInstance(activity).isRTL();

        // cellNumber runs from 1 to 42 across the rows. The cell whose number equals
        // dayOfWeekIndex holds day 1.
        int cellNumber = 1;
        for (int row = 1; row <= ROWS; row++) {
            for (int col = 1; col <= COLUMNS; col++, cellNumber++) {
                String cell = "cell_" + row + "_" + col;
                String cell_date = "cell_" + row + "_" + col + "_date";
                String cell_wrapper = "cell_wrapper_" + row + "_" + col;

                int cellResId = resources.getIdentifier(cell, "id", packageName);
                int dateResId = resources.getIdentifier(cell_date, "id", packageName);
                int wrapperResId = resources.getIdentifier(cell_wrapper, "id", packageName);

                TextView edtDate = (TextView) rootView.findViewById(dateResId);
                LinearLayout linearLayout = (LinearLayout) rootView.findViewById(cellResId);
                RelativeLayout relativeLayout = (RelativeLayout) rootView.findViewById(wrapperResId);

                if (edtDate == null) {
                    Log.e(getTAG(), "EditText (" + dateResId + ") is NULL !!!" );
                    continue;
                }

                // Lines from the last build are removed from both the wrapper (the "+N" label) and
                // the inner list (appointment lines) before refilling.
                removeTextViewLinesFromLayout(relativeLayout);
                removeTextViewLinesFromLayout(linearLayout);

                // For example, with dayOfWeekIndex 3 and 30 days, cells 1–2 are empty, cells 3–32
                // hold days 1–30, and cells 33–42 are empty.
                if (cellNumber < dayOfWeekIndex || cellNumber > maxDays + dayOfWeekIndex - 1) {
                    // Tag 0 marks an empty cell, which the click listener, viewSelected and
                    // selectDay ignore.
                    relativeLayout.setTag(0);
                    relativeLayout.setBackgroundResource(R.drawable.calendar_month_day_border);
                    NataScreenUtils.setTextAppearance(activity, edtDate, R.style.CalendarMonthCellEmptyDate);
                    edtDate.setBackgroundResource(0);
                    edtDate.setText("");
                    continue;
                }

                // The copy moves forward one day per dated cell (see below), so it always sits on
                // this cell's date here.
                switch (CalendarFragmentUtils.getDayType(activity, mOnCreatecalendar)) {
                case PAST:
                    NataScreenUtils.setTextAppearance(activity, edtDate, R.style.CalendarMonthCellDatePast);
                    edtDate.setBackgroundResource(R.drawable.calendar_month_day_round_background_past);
                    break;
                case FUTURE:
                    NataScreenUtils.setTextAppearance(activity, edtDate, R.style.CalendarMonthCellDateFuture);
                    edtDate.setBackgroundResource(R.drawable.calendar_month_day_round_background_future);
                    break;
                case TODAY:
                    NataScreenUtils.setTextAppearance(activity, edtDate, R.style.CalendarMonthCellCurrentDate);
                    edtDate.setBackgroundResource(R.drawable.calendar_month_day_current_round_background);
                    break;
                default:
                    break;
                }

                // Highlights the cell of the selected day; the expression is the same day number
                // computed just below.
                if (current_day == cellNumber - dayOfWeekIndex + 1) {
                    relativeLayout.setBackgroundResource(R.drawable.calendar_day_selected);
                }
                else {
                    relativeLayout.setBackgroundResource(R.drawable.calendar_month_day_border);
                }

                int day = cellNumber - dayOfWeekIndex + 1;
                relativeLayout.setTag(day);

                edtDate.setText(String.valueOf(day));
                // Advances only after styling, so the next dated cell is judged by the next date.
                mOnCreatecalendar.add(Calendar.DATE, 1);

                AppointmentsData appointmentsData = daysMap.get(day);
                if (appointmentsData != null) {
                    int app_no = 0;
                    int not_visible_apps = 0;
                    // The first appointmentsVisibleRows appointments become lines and the rest are
                    // counted. For example, a limit of 3 with 5 appointments gives 3 lines and a
                    // "+2" label.
                    for (AppointmentBase appointment : appointmentsData.getAppointmentList()) {
                        app_no++;
                        if (app_no <= appointmentsVisibleRows) {
                            TextView textView = createAppointmentTextView(activity, appointment, isRTL);
                            linearLayout.addView(textView);
                        }
                        else {
                            not_visible_apps++;
                        }
                    }

                    if (not_visible_apps > 0) {
                        int style = R.style.CalendarMonthCellAdditionalLine;
                        Context ctx = new ContextThemeWrapper(activity, style);

                        TextView txt = new TextView(ctx);
                        txt.setText("+" + not_visible_apps);
                        // Tagged so the next build removes it along with the appointment lines.
                        txt.setTag(LINE_TAG);

                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                        // Pins the label to the wrapper's bottom end corner; "end" follows the
                        // layout direction, so it flips under RTL.
                        params.addRule(RelativeLayout.ALIGN_PARENT_END);
                        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        params.setMargins(additionalMarginSides, 0, additionalMarginSides, additionalMarginBottom);

                        relativeLayout.addView(txt, params);
                    }
                }
            }
        }
    }

    /**
     * Walks backward so removing a child does not shift the indexes of children not yet visited.
     * Only TextViews whose tag text contains LINE_TAG are removed.
     */
    private void removeTextViewLinesFromLayout(ViewGroup viewGroup) {
        for (int i = viewGroup.getChildCount() - 1; i >= 0; i--) {
            View childView = viewGroup.getChildAt(i);
            Object tag = childView.getTag();
            if (tag != null && childView instanceof TextView) {
                if (tag.toString().contains(LINE_TAG)) {
                    viewGroup.removeView(childView);
                }
            }
        }
    }

    private TextView createAppointmentTextView(Activity activity, AppointmentBase appointment, boolean isRTL)
    {
        // The appointment's month style is applied as a theme overlay through the wrapped context
        // that the new TextView is built with.
        int style = appointment.getMonthStyle();
        Context ctx = new ContextThemeWrapper(activity, style);
        TextView textView = new TextView(ctx);
        textView.setTag(LINE_TAG);
        textView.setText(appointment.getMonthDayDisplayString(isRTL));
        if (isRTL) {
            // Text direction becomes RTL if the text contains any strong right-to-left character.
            textView.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The margins come from the dimension resources read in onCreateView.
        params.setMargins(appointmentMarginSides, appointmentMarginTop, appointmentMarginSides, appointmentMarginBottom);
        textView.setLayoutParams(params);
        return textView;
    }

    public int getDayOfMonth()
    {
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    public void selectDay()
    {
        // Tells the hosting CalendarActivity about the new date before repainting the highlight.
        // The grid contents are not rebuilt.
        if (activity instanceof CalendarActivity) {
            CalendarActivity calendarActivity = (CalendarActivity)activity;
            calendarActivity.dateChanged(calendar);
        }

        int day = this.getDayOfMonth();

        View rootView = this.getView();
        if (rootView == null) {
            Log.e(getTAG(), "View is NULL !!!" );
            return;
        }

        for (int row = 1; row <= ROWS; row++) {
            for (int col = 1; col <= COLUMNS; col++) {
                String cell = "cell_wrapper_" + row + "_" + col;

                int cellResId = resources.getIdentifier(cell, "id", packageName);
                View view = this.fragmentView.findViewById(cellResId);

                // Empty cells carry tag 0, which never equals a day of month, so they always get
                // the plain border.
                if (day == (int)view.getTag()) {
                    view.setBackgroundResource(R.drawable.calendar_day_selected);
                }
                else {
                    view.setBackgroundResource(R.drawable.calendar_month_day_border);
                }
            }
        }
    }

    @Override
    protected void selectAppointment(AppointmentBase appointment) {
    }
}

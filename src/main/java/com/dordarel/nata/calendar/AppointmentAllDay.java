/*
 * Represents an all-day calendar entry with a title and a description, using the NATA_ALL_DAY type
 * unless a constructor passes another type. Its end time is recomputed from the start in the
 * constructors and in setStartTimeMillis, so the duration argument never shifts the end. The
 * constructor that takes a type lets AppointmentAllDayExternal reuse this setup. The display and
 * style overrides ignore most of their arguments.
 */
package com.dordarel.nata.calendar;

import android.content.Context;

import com.dordarel.nata.R;
import com.dordarel.nata.common.NataActivity;
import com.dordarel.nata.common.NataScreenUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class AppointmentAllDay extends AppointmentBase {
    private String title, description;

    AppointmentAllDay(long startTimeMillis, String title, String description) {
        // New entries get id -1, a fresh UUID and synched false.
        this(-1L, AppointmentBase.generateUUID(), false, startTimeMillis, 0, title, description);
    }

    public AppointmentAllDay(String calendarUUID, boolean synched, long startTimeMillis, String title, String description) {
        this(-1L, calendarUUID, synched, startTimeMillis, 0, title, description);
    }

    public AppointmentAllDay(long id, String calendarUUID, boolean synched, long startTimeMillis, long duration, String title, String description) {
        this(id, calendarUUID, Type.NATA_ALL_DAY, synched, startTimeMillis, duration, title, description);
    }

    AppointmentAllDay(long id, String calendarUUID, Type type, boolean synched, long startTimeMillis, long duration, String title, String description) {
        // The base receives an end of 0, which updateEndTimeMillis replaces once the start is
        // stored.
        super(id, calendarUUID, type, synched, startTimeMillis, 0, duration);
        updateEndTimeMillis();
        this.title = title;
        this.description = description;
    }

    /**
     * Deep copy constructor
     */
    AppointmentAllDay(AppointmentAllDay original) {
        super(original);
        this.title = original.getTitle();
        this.description = original.getDescription();
    }


    @Override
    public CharSequence toDayDisplayString(Context ctx, boolean inBalancePage, boolean isRTL) {
        StringBuilder sb = new StringBuilder();
        // Only the bold title is shown; the description is left out of the day view.
        sb.append("<b>").append(getRTLMark(isRTL)).append(title).append("</b> ");
        return NataScreenUtils.fromHtml(sb.toString());
    }

    @Override
    public String getMonthDayDisplayString(boolean isRTL) {
        return getRTLMark(isRTL) + title;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public void setStartTimeMillis(long startTimeMillis) {
        // super must run first, because updateEndTimeMillis reads the start field that it sets.
        super.setStartTimeMillis(startTimeMillis);
        updateEndTimeMillis();
    }

    // An all-day appointment always ends one day after it starts
    private void updateEndTimeMillis() {
        setEndTimeMillis(startTimeMillis + NataActivity.ONE_DAY_IN_MILLIS);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(super.toString());
        // The start date is formatted in the default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        long time = getStartTimeMillis();
        sb.append("Appointment (ID: ").append(getID()).append("): All Day ").append(sdf.format(time)).append(" ").append(title).append(": ").append(description);
        return sb.toString().trim();
    }

    @Override
    public int getMenuWrapperStyle() {
        return R.style.DashBoardAppointmentWrapperAllDay;
    }

    @Override
    public int getMenuStyle(boolean isToday, int screenWidth) {
        // The same style is returned for every day and screen width.
        return R.style.DashBoardAppointmentTodayTextViewAllDay18;
    }

    @Override
    public int getMonthStyle() {
        return R.style.CalendarMonthCellAllDayLine;
    }

    /**
     * Only focus changes the style; isToday and isActualEvents are not used.
     */
    @Override
    public int getDayStyle(boolean isToday, boolean toFocus, boolean isActualEvents) {
        if (toFocus) {
            return R.style.CalendarDayAppointmentTextViewAllDaySelected;
        }
        return R.style.CalendarDayAppointmentTextViewAllDay;
    }

    @Override
    public boolean isAllDay() {
        return true;
    }

    @Override
    public boolean isExternal() {
        return false;
    }

    @Override
    public boolean isMovedToBalance() {
        return false;
    }

}

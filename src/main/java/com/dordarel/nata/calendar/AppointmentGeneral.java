/*
 * Models a titled appointment with a description, whose end time is derived as start plus duration
 * minutes. Every constructor funnels into the one that passes an end of 0 to the base class and
 * then calls setDuration, which sets the real end; the copy constructor does the same from the
 * copied start. Display methods pair the cached start time with the title, and the day text is
 * built as HTML and rendered through NataScreenUtils.fromHtml.
 */
package com.dordarel.nata.calendar;

import android.content.Context;

import com.dordarel.nata.R;
import com.dordarel.nata.common.NataScreenUtils;

import java.util.Locale;

public class AppointmentGeneral extends AppointmentBase {

    private String description;
    private String title;

    AppointmentGeneral(long startTimeMillis, String title, String description, int duration) {
        // New item: row ID -1, a fresh UUID, not canceled and no update time.
        this(-1, generateUUID(), false, startTimeMillis, 0, title, description, duration);
    }

    public AppointmentGeneral(String uuid, boolean canceled, long startTimeMillis,
                                String title, String description, int duration) {
        this(-1, uuid, canceled, startTimeMillis, 0, title, description, duration);
    }

    public AppointmentGeneral(long ID, String uuid, boolean canceled, long startTimeMillis,
                                long updateTimeMillis, String title,
                                String description, int duration) {
        this(ID, uuid, Type.NATA_GENERAL, canceled, startTimeMillis, updateTimeMillis,
                title, description, duration);
    }

    /**
     * Type is a parameter so the external subclass can reuse this path with its own kind.
     */
    AppointmentGeneral(long ID, String uuid, Type type, boolean canceled, long startTimeMillis,
                        long updateTimeMillis, String title,
                        String description, int duration) {
        super(ID,uuid, type, canceled, startTimeMillis, 0, updateTimeMillis);
        this.title = title;
        this.description = description;
        setDuration(duration);
    }

    AppointmentGeneral(AppointmentGeneral appointmentGeneral) {
        // Recomputes the end from the copied start and duration, since the base copy only copies
        // the stored end.
        super(appointmentGeneral);
        this.title = appointmentGeneral.getTitle();
        this.description = appointmentGeneral.getDescription();
        setDuration(appointmentGeneral.getDurationReal());
    }

    @Override
    public String getMonthDayDisplayString(boolean addRTLMark) {
        // Example: 9:05 titled Review gives "09:05 Review", prefixed by getRTLMark's result.
        return String.format(Locale.getDefault(), "%s%02d:%02d %s", getRTLMark(addRTLMark), getHour(), getMinutes(), title);
    }

    @Override
    public boolean isMovedToBalance() {
        return false;
    }

    @Override
    public CharSequence toDayDisplayString(final Context context, boolean addRTLMark, boolean existsOverlap) {
        // Bold time and title, then the description only when no overlap is flagged, then the
        // duration and the localized minutes label, each part preceded by the RTL mark. The
        // duration shown is the stored value, not the 30-minute layout floor.
        StringBuilder strBuilder = new StringBuilder("<b>");
        String rtlMark = getRTLMark(addRTLMark);

        String minuteStr = context.getString(R.string.calendar_minutes);
        int duration = getDurationReal();

        strBuilder.append(rtlMark).append(getTimeStr()).
                append("</b> <b>").
                append(rtlMark).append(title).
                append("</b> ");
        if (!existsOverlap) {
            strBuilder.append(rtlMark).append(description);
            strBuilder.append(" ");
        }
        strBuilder.append(rtlMark).append(duration).append(" ").append(rtlMark).append(minuteStr);

        return NataScreenUtils.fromHtml(strBuilder.toString());
    }

    @Override
    public String toString() {
        return (super.toString() + " " + title + ": " + description).trim();
    }

    /**
     * Keeps the end in step with the duration. It reads startTimeMillis, so it must run after the
     * start is set, and again after setStartTimeMillis if the end should follow.
     */
    @Override
    public void setDuration(int duration) {
        super.setDuration(duration);

        // ONE_MINUTE_IN_MILLIS is long, so large durations do not overflow int. Example: 45
        // gives 2,700,000 ms.
        long endTimeMillis = startTimeMillis + (duration * ONE_MINUTE_IN_MILLIS);
        setEndTimeMillis(endTimeMillis);
    }

    @Override
    public int getDayStyle(boolean isNataUser, boolean isCellSelected, boolean isOverlap) {
        // isNataUser and isOverlap do not affect the result; only selection picks the style.
        return (isCellSelected ? R.style.CalendarDayAppointmentTextViewGeneralSelected : R.style.CalendarDayAppointmentTextViewGeneral);
    }

    @Override
    public boolean isExternal() {
        return false;
    }


    public String getDescription() {
        return description;
    }

    @Override
    public boolean isAllDay()  {
        return false;
    }

    @Override
    public int getMenuStyle(boolean isToday, int screenHeight) {
        // Today's list scales with screen height: above 1000 gets the 18 style, 800 to 1000 the 15
        // style, below 800 the 12 style. Other days use 15. Example: exactly 1000 gives 15.
        if (isToday) {
            if (screenHeight > 1000) {
                return R.style.DashBoardAppointmentTodayTextViewGeneral18;
            } else if (screenHeight >= 800) {
                return R.style.DashBoardAppointmentTodayTextViewGeneral15;
            } else {
                return R.style.DashBoardAppointmentTodayTextViewGeneral12;
            }
        } else {
            return R.style.DashBoardAppointmentTodayTextViewGeneral15;
        }
    }

    @Override
    public int getMenuWrapperStyle() {
        return R.style.DashBoardAppointmentWrapperGeneral;
    }

    @Override
    public int getMonthStyle() {
        return R.style.CalendarMonthCellGeneralLine;
    }

    public String getTitle() {
        return title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}

/*
 * Builds and restyles the appointment views of one calendar day column, and converts between
 * screen positions, text and times for it. placeAppointmentsInDayLayout clears a RelativeLayout
 * and adds one themed text view per timed appointment, sized and placed from its start time,
 * duration and column. All-day appointments are stacked into a separate LinearLayout instead.
 * Every view carries its appointment ID as a string tag, which selectAppointment later parses to
 * restyle the views and to record the selected one in static state that the touch callback reads
 * to decide whether a tap starts a drag. Text size and side padding come from pixel-size bands,
 * with one table for tablets and one for phones.
 */
package com.dordarel.nata.calendar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.dordarel.nata.R;
import com.dordarel.nata.common.NataGeneralParams;
import com.dordarel.nata.common.NataLanguage;
import com.dordarel.nata.common.NataScreenUtils;

import java.util.Calendar;

public class CalendarFragmentUtils
{
    private static final String TAG_STATIC = "CalendarFragmentUtils";
    /**
     * Shared across every day layout. selectAppointment sets it to the view whose tag matches the
     * selected appointment, and tapDown reads it and resets it to null when a different
     * appointment is tapped.
     */
    static TextView selectedTextView;
    /**
     * tapDown treats a non-null value here, together with selectedTextView, as a pending move; it
     * resets this to null when the tap lands on another appointment.
     */
    static AppointmentBase movedAppointment;

    /**
     * Restyles each direct TextView child of dayLayout from its tag: the selected appointment gets
     * its selected day style and every other one its normal style. It does nothing when
     * appointmentsData is null. selectedTextView is only overwritten on a match, so passing a null
     * selection leaves the previous value in place. Tags must be numeric strings, because
     * Long.parseLong throws NumberFormatException otherwise.
     */
    static void selectAppointment(@NonNull Activity activity, @Nullable AppointmentsData appointmentsData,
                                  @Nullable AppointmentBase selectedAppointment, @NonNull ViewGroup dayLayout)
    {
        if (appointmentsData == null)
            return;

        for (int i = 0; i < dayLayout.getChildCount(); i++)
        {
            View view = dayLayout.getChildAt(i);
            if (view instanceof TextView)
            {
                TextView appointmentTextView = (TextView) view;
                Object tagObj = appointmentTextView.getTag();
                // Untagged text views are not appointments and are skipped.
                if (tagObj == null)
                    continue;

                // The views built in this class are tagged with "" + getID(), so this parses back
                // to the same long.
                long appID = Long.parseLong(tagObj.toString());
                AppointmentBase appointment = appointmentsData.getAppointmentByID(appID);

                // A style of 0 means no change: when the ID is not the selected one and
                // getAppointmentByID finds nothing, the view keeps its current appearance.
                int style = 0;
                if (selectedAppointment != null && appID == selectedAppointment.getID())
                {
                    selectedTextView = appointmentTextView;
                    // Styled from the passed selectedAppointment itself, not from the object
                    // looked up by ID.
                    style = selectedAppointment.getDayStyle(false, true, selectedAppointment.isMovedToBalance());
                }
                else if (appointment != null)
                    style = appointment.getDayStyle(false, false, appointment.isMovedToBalance());

                if (style != 0)
                    NataScreenUtils.setTextAppearance(activity, appointmentTextView, style);

                // Only views laid out with RelativeLayout params have their text size and padding
                // recomputed; children of a LinearLayout keep theirs.
                ViewGroup.LayoutParams lp = appointmentTextView.getLayoutParams();
                if (lp instanceof RelativeLayout.LayoutParams)
                {
                    RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) lp;
                    Resources resources = activity.getResources();
                    updateAppointmentTextViewSizes(resources, rlp, appointmentTextView);
                }

                // Runs after the text appearance is applied, so the dimmed cut colour sits on top
                // of whatever colour the style set.
                checkCutAppointment(appointment, appointmentTextView);
            }
        }
    }

    /**
     * The isTablet boolean resource is resolved for the current device configuration and picks
     * which size table applies.
     */
    private static void updateAppointmentTextViewSizes(Resources res, RelativeLayout.LayoutParams rlp,
                                                       TextView appointmentTextView)
    {
        boolean isTablet = res.getBoolean(R.bool.isTablet);

        if (isTablet)
            updateAppointmentTextViewSizesTablet(rlp, appointmentTextView);
        else
            updateAppointmentTextViewSizesPhone(rlp, appointmentTextView);
    }

    /**
     * Dims the view when the fragment's copied appointment came from a cut and has the same ID.
     * withAlpha(64) sets the alpha of every colour in the state list to 64 out of 255, about a
     * quarter opacity. A null appointment or no copied appointment leaves the colour untouched.
     */
    private static void checkCutAppointment(AppointmentBase appointment, TextView appointmentTextView)
    {
        if (CalendarFragment.copiedAppointmentFromCut)
        {
            if (CalendarFragment.copiedAppointment != null)
            {
                if (appointment != null && appointment.getID() == CalendarFragment.copiedAppointment.getID())
                {
                    ColorStateList textColors = appointmentTextView.getTextColors();
                    textColors = textColors.withAlpha(64);
                    appointmentTextView.setTextColor(textColors);
                }
            }
        }
    }

    /**
     * Inclusive at both ends, so a value on a shared boundary belongs to whichever band is tested
     * first. For example, a tablet width of exactly 150 takes the 150–10000 branch, not 100–150.
     */
    private static boolean isBetween(float v, float from, float to)
    {
        return from <= v && v <= to;
    }

    /**
     * Tablet table. The width band is checked first, and for the wider bands the height then
     * refines the choice. Widths and heights are the layout-param pixel values, textSize is
     * applied in sp, and padding is passed to setPadding in pixels. Example: width 120, height 45
     * falls in the 100–150 band and the 40–50 height band, giving 12sp and 14px. A negative width
     * such as MATCH_PARENT (-1), or one above 10000, matches no band and reaches the final branch:
     * 6sp and 1px.
     */
    private static void updateAppointmentTextViewSizesTablet(RelativeLayout.LayoutParams rlp, TextView appointmentTextView)
    {
        int textSize;
        int padding;

        if (isBetween(rlp.width, 150, 10000))
        {
            if (isBetween(rlp.height, 110, 10000))
            {
                textSize = 13;
                padding = 9;
            }
            else if (isBetween(rlp.height, 50, 110))
            {
                textSize = 13;
                padding = 8;
            }
            else if (isBetween(rlp.height, 40, 50))
            {
                textSize = 12;
                padding = 7;
            }
            else if (isBetween(rlp.height, 30, 40))
            {
                textSize = 10;
                padding = 6;
            }
            else
            {
                textSize = 9;
                padding = 5;
            }
        }
        else if (isBetween(rlp.width, 100, 150))
        {
            if (isBetween(rlp.height, 40, 50))
            {
                textSize = 12;
                padding = 14;
            }
            else if (isBetween(rlp.height, 30, 40))
            {
                textSize = 10;
                padding = 10;
            }
            else
            {
                textSize = 9;
                padding = 8;
            }
        }
        else if (isBetween(rlp.width, 80, 100))
        {
            if (isBetween(rlp.height, 40, 100000))
            {
                textSize = 10;
                padding = 6;
            }
            else if (isBetween(rlp.height, 30, 40))
            {
                textSize = 10;
                padding = 6;
            }
            else
            {
                textSize = 9;
                padding = 6;
            }
        }
        else if (isBetween(rlp.width, 70, 80))
        {
            textSize = 10;
            padding = 10;
        }
        else if (isBetween(rlp.width, 60, 70))
        {
            textSize = 9;
            padding = 8;
        }
        else if (isBetween(rlp.width, 47, 60))
        {
            textSize = 8;
            padding = 4;
        }
        else if (isBetween(rlp.width, 35, 47))
        {
            textSize = 7;
            padding = 3;
        }
        else
        {
            textSize = 6;
            padding = 1;
        }

        // Only the left and right padding change; top and bottom keep their current values.
        appointmentTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        appointmentTextView.setPadding(padding,
                appointmentTextView.getPaddingTop(),
                padding,
                appointmentTextView.getPaddingBottom());
    }

    /**
     * Phone table, chosen by width alone. Example: width 100 lies in 75–130, giving 8sp and 8px.
     * Widths 0–40 inclusive give 5sp and 1px. Negative widths and widths above 10000 reach the
     * final branch: 10sp and 5px.
     */
    private static void updateAppointmentTextViewSizesPhone(RelativeLayout.LayoutParams rlp, TextView appointmentTextView)
    {
        int textSize;
        int padding;

        if (isBetween(rlp.width, 230, 10000))
        {
            textSize = 11;
            padding = 12;
        }
        else if (isBetween(rlp.width, 130, 230))
        {
            textSize = 10;
            padding = 10;
        }
        else if (isBetween(rlp.width, 75, 130))
        {
            textSize = 8;
            padding = 8;
        }
        else if (isBetween(rlp.width, 60, 75))
        {
            textSize = 8;
            padding = 8;
        }
        else if (isBetween(rlp.width, 50, 60))
        {
            textSize = 6;
            padding = 5;
        }
        else if (isBetween(rlp.width, 40, 50))
        {
            textSize = 6;
            padding = 2;
        }
        else if (isBetween(rlp.width, 0, 40))
        {
            textSize = 5;
            padding = 1;
        }
        else
        {
            textSize = 10;
            padding = 5;
        }

        appointmentTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        appointmentTextView.setPadding(padding,
                appointmentTextView.getPaddingTop(),
                padding,
                appointmentTextView.getPaddingBottom());
    }

    /**
     * Adds the time tip as a full-width child placed y pixels below the top of dayLayout, with y
     * truncated toward zero. The width comes from getWidth, which is 0 before the layout has been
     * measured.
     */
    static void addTimeTipTextView(@NonNull RelativeLayout dayLayout, TextView timeTipTextView, float y)
    {
        ViewGroup.LayoutParams lp = new RelativeLayout.LayoutParams(dayLayout.getWidth(),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        ((RelativeLayout.LayoutParams) lp).topMargin = (int) y;

        dayLayout.addView(timeTipTextView, lp);
    }

    /**
     * Reads the tip's "hour:minute" text and writes it into currentCalendarDate. This mutates the
     * caller's calendar, not a copy, and it does not reset milliseconds. Example: "09:30" sets
     * hour 9, minute 30, second 0. A null view, empty text, anything other than exactly two parts,
     * or a parse failure returns the calendar's time unchanged.
     */
    static long getNewTimeMillisFromTimeTipTextView(TextView calendarTimeTipTextView, Calendar currentCalendarDate)
    {
        if (calendarTimeTipTextView != null)
        {
            String timeStr = calendarTimeTipTextView.getText().toString();
            if (!timeStr.isEmpty())
            {
                String[] splitTimeStr = timeStr.split(":");
                if (splitTimeStr.length == 2)
                {
                    try
                    {
                        // Both fields are parsed before anything is set, so a bad minute leaves
                        // the hour untouched too.
                        int hour = Integer.parseInt(splitTimeStr[0]);
                        int min = Integer.parseInt(splitTimeStr[1]);
                        currentCalendarDate.set(Calendar.HOUR_OF_DAY, hour);
                        currentCalendarDate.set(Calendar.MINUTE, min);
                        currentCalendarDate.set(Calendar.SECOND, 0);
                        return currentCalendarDate.getTimeInMillis();
                    }
                    catch (Exception e)
                    {
                        // Logged only; control falls through to return the unchanged time.
                        Log.e(TAG_STATIC, ": ", e);
                    }
                }
            }
        }

        return currentCalendarDate.getTimeInMillis();
    }

    /**
     * Formats the instant with CalendarAppointmentAddActivity.TIME_FORMAT and wraps it in a view
     * themed by CalendarTimeTipTextView. getNewTimeMillisFromTimeTipTextView parses this text back
     * by splitting on ':', so that read-back works only while the format yields exactly
     * "hour:minute". The elevation of 10 is the same value given to the appointment views.
     */
    static AppCompatTextView createTimeTipTextView(Activity activity, long calFocusTimeInMillis)
    {
        String calDate = CalendarAppointmentAddActivity.TIME_FORMAT.format(calFocusTimeInMillis);

        @SuppressLint("RestrictedApi")
        AppCompatTextView calendarTimeTipTextView = new AppCompatTextView(
                new ContextThemeWrapper(activity, R.style.CalendarTimeTipTextView));
        calendarTimeTipTextView.setElevation(10);
        calendarTimeTipTextView.setText(calDate);
        return calendarTimeTipTextView;
    }

    /**
     * Joins day of month, localized month name and year with single spaces. Calendar.MONTH is
     * zero-based and is passed straight to getMonthString.
     */
    static String getDisplayDate(Resources res, Calendar calendar)
    {
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        return "" + day + " " + getMonthString(res, month) + " " + year;
    }

    /**
     * Returns false for a null calendar, otherwise true only when getDayType reports TODAY.
     */
    @SuppressWarnings("unused")
    static boolean isCalendarCurrentDay(Context context, Calendar calendar)
    {
        if (calendar == null)
            return false;

        DayType type = getDayType(context, calendar);
        return type == DayType.TODAY;
    }

    /**
     * Same year, month and day as now means TODAY. Otherwise the current instant is compared with
     * the given calendar's full instant: a later current time means PAST, and anything else means
     * FUTURE. The "today" calendar is passed through CalendarFirstDayOfWeek.updateCalendar before
     * its fields are read.
     */
    static DayType getDayType(Context context, Calendar calendarCurrentMonth)
    {
        int yearSelected = calendarCurrentMonth.get(Calendar.YEAR);
        int monthSelected = calendarCurrentMonth.get(Calendar.MONTH);
        int daySelected = calendarCurrentMonth.get(Calendar.DAY_OF_MONTH);

        Calendar calendarToday = Calendar.getInstance();
        CalendarFirstDayOfWeek.updateCalendar(context, calendarToday);

        int yearCurrent = calendarToday.get(Calendar.YEAR);
        int monthCurrent = calendarToday.get(Calendar.MONTH);
        int dayCurrent = calendarToday.get(Calendar.DAY_OF_MONTH);

        // Checked first because the instant comparison alone would call any earlier hour of today
        // PAST.
        if (yearCurrent == yearSelected && monthCurrent == monthSelected && dayCurrent == daySelected)
            return DayType.TODAY;
        else if (calendarToday.getTimeInMillis() > calendarCurrentMonth.getTimeInMillis())
            return DayType.PAST;
        else
            return DayType.FUTURE;
    }

    /**
     * Full month name from the current Resources. The month is zero-based, and values outside 0–11
     * give the "unknown" string.
     */
    public static String getMonthString(Resources res, int calendarMonth)
    {
        int monthNameResID = getMonthResID(calendarMonth);

        return res.getString(monthNameResID);
    }

    /**
     * Same lookup, with the text resolved through NataLanguage.getString for the given context
     * instead of the current Resources.
     */
    public static String getMonthString(Context context, NataLanguage nataLanguage, int calendarMonth)
    {
        int monthNameResID = getMonthResID(calendarMonth);

        return nataLanguage.getString(context, monthNameResID);
    }

    /**
     * Short month names for zero-based months, matching Calendar.JANUARY (0) to Calendar.DECEMBER
     * (11). Any other value gives the short "unknown" string.
     */
    static String getMonthShortString(Resources res, int calendarMonth)
    {
        int stringId;
        switch (calendarMonth)
        {
            case 0:
                stringId = R.string.calendar_month_short_jan;
                break;

            case 1:
                stringId = R.string.calendar_month_short_feb;
                break;

            case 2:
                stringId = R.string.calendar_month_short_mar;
                break;

            case 3:
                stringId = R.string.calendar_month_short_apr;
                break;

            case 4:
                stringId = R.string.calendar_month_short_may;
                break;

            case 5:
                stringId = R.string.calendar_month_short_jun;
                break;

            case 6:
                stringId = R.string.calendar_month_short_jul;
                break;

            case 7:
                stringId = R.string.calendar_month_short_aug;
                break;

            case 8:
                stringId = R.string.calendar_month_short_sep;
                break;

            case 9:
                stringId = R.string.calendar_month_short_oct;
                break;

            case 10:
                stringId = R.string.calendar_month_short_nov;
                break;

            case 11:
                stringId = R.string.calendar_month_short_dec;
                break;

            default:
                stringId = R.string.calendar_month_short_unk;
                break;
        }

        return res.getString(stringId);
    }

    /**
     * Maps a zero-based Calendar month to its full-name resource ID, shared by both getMonthString
     * overloads so they agree on every value.
     */
    private static int getMonthResID(int calendarMonth)
    {
        int stringId;
        switch (calendarMonth)
        {
            case 0:
                stringId = R.string.calendar_month_january;
                break;

            case 1:
                stringId = R.string.calendar_month_february;
                break;

            case 2:
                stringId = R.string.calendar_month_march;
                break;

            case 3:
                stringId = R.string.calendar_month_april;
                break;

            case 4:
                stringId = R.string.calendar_month_may;
                break;

            case 5:
                stringId = R.string.calendar_month_june;
                break;

            case 6:
                stringId = R.string.calendar_month_july;
                break;

            case 7:
                stringId = R.string.calendar_month_august;
                break;

            case 8:
                stringId = R.string.calendar_month_september;
                break;

            case 9:
                stringId = R.string.calendar_month_october;
                break;

            case 10:
                stringId = R.string.calendar_month_november;
                break;

            case 11:
                stringId = R.string.calendar_month_december;
                break;

            default:
                stringId = R.string.calendar_month_unknown;
                break;
        }

        return stringId;
    }

    /**
     * calendarDay is a Calendar.DAY_OF_WEEK value, running from SUNDAY (1) to SATURDAY (7), not an
     * index from 0.
     */
    public static String getWeekDay(Resources res, int calendarDay)
    {
        int id = CalendarFragmentUtils.getWeekDayResID(calendarDay);

        return res.getString(id);
    }

    public static String getWeekDay(Context context, NataLanguage nataLanguage, int calendarDay)
    {
        int id = CalendarFragmentUtils.getWeekDayResID(calendarDay);

        return nataLanguage.getString(context, id);
    }

    /**
     * Values outside Calendar.SUNDAY..SATURDAY map to the "unknown day" string.
     */
    private static int getWeekDayResID(int calendarDay)
    {
        int stringID;
        switch (calendarDay)
        {
            case Calendar.SUNDAY:
                stringID = R.string.calendar_sunday;
                break;

            case Calendar.MONDAY:
                stringID = R.string.calendar_monday;
                break;

            case Calendar.TUESDAY:
                stringID = R.string.calendar_tuesday;
                break;

            case Calendar.WEDNESDAY:
                stringID = R.string.calendar_wednesday;
                break;

            case Calendar.THURSDAY:
                stringID = R.string.calendar_thursday;
                break;

            case Calendar.FRIDAY:
                stringID = R.string.calendar_friday;
                break;

            case Calendar.SATURDAY:
                stringID = R.string.calendar_saturday;
                break;

            default:
                stringID = R.string.calendar_day_unknown;
                break;
        }

        return stringID;
    }

    /**
     * Appends an all-day appointment to the dayBox stack. The view is themed with the
     * appointment's normal, unselected style with the moved flag off. Its layout params start as a
     * copy of dayBox's own params. The first child gets a top margin of 1 and later ones 2, so
     * stacked entries keep a visible gap. No drag handler is passed, so tapping this view never
     * starts a drag.
     */
    private static void placeAddAllDayEvent(Activity activity, final CalendarFragment calendarFragment,
                                            LinearLayout dayBox, AppointmentAllDay appointment,
                                            @NonNull final IAppointmentClickListener appointmentClickListener)
    {
        int dayStyle = appointment.getDayStyle(false, false, false);

        @SuppressLint("RestrictedApi")
        TextView appointmentTextView = new TextView(new ContextThemeWrapper(activity, dayStyle));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dayBox.getLayoutParams());

        lp.setMarginEnd(2);
        lp.setMarginStart(0);
        lp.bottomMargin = 1;

        if (dayBox.getChildCount() > 0)
            lp.topMargin = 2;
        else
            lp.topMargin = 1;

        String text = appointment.getTitle() + " " + appointment.getDescription();
        // The ID tag lets selectAppointment find and restyle this view later.
        appointmentTextView.setTag("" + appointment.getID());
        appointmentTextView.setText(text);

        registerAppointmentForContextMenu(activity, calendarFragment, appointmentClickListener, appointment,
                appointmentTextView, null);

        dayBox.addView(appointmentTextView, lp);
    }

    /**
     * Installs a CalendarViewOnTouchListener whose callbacks check that the fragment is active,
     * report touches to appointmentClickListener, and on tap-down decide whether to start a drag.
     * It then registers the view for the activity's context menu. dragAndDropHandler may be null,
     * as it is for all-day views.
     */
    @SuppressLint("ClickableViewAccessibility")
    private static void registerAppointmentForContextMenu(final Activity activity, final CalendarFragment calendarFragment,
                                                          @NonNull final IAppointmentClickListener appointmentClickListener,
                                                          @NonNull final AppointmentBase appointment,
                                                          TextView appointmentTextView, CalendarDragAndDropHandler dragAndDropHandler)
    {
        appointmentTextView.setOnTouchListener(new CalendarViewOnTouchListener(new ICalendarViewSelectionListener()
        {
            @Override
            public boolean isActive()
            {
                return calendarFragment.isActive();
            }

            @Override
            public boolean viewSelected(View view, boolean selectedByLongPress)
            {
                // Every selection, long-press or not, is forwarded as a touch on this appointment.
                appointmentClickListener.appointmentOnTouch(appointment);
                return false;
            }

            @Override
            public boolean tapDown(View view, float X, float Y)
            {
                Log.d(TAG_STATIC, "tapDown: " + X + "," + Y);

                // A drag needs a pending move, a selected view, and a handler on the tapped view;
                // all three must be non-null.
                if (movedAppointment != null && selectedTextView != null && dragAndDropHandler != null)
                {
                    Object tagObj = selectedTextView.getTag();
                    Object tagObj2 = view.getTag();

                    Log.d(TAG_STATIC, "tapDown: selectedTextView.getTag() " + tagObj);
                    Log.d(TAG_STATIC, "tapDown: view.getTag()             " + tagObj2);

                    // Tags are compared as strings, so the drag starts only when the tapped view
                    // shows the same appointment as the selected one.
                    if (tagObj != null && tagObj.equals(tagObj2))
                    {
                        Log.d(TAG_STATIC, "tapDown: Calling startDrag on " + selectedTextView.getClass().getSimpleName());
                        dragAndDropHandler.startDrag();
                    }
                    else
                    {
                        Log.i(TAG_STATIC, "tapDown: Different appointment - cancel the drag");
                        // Clearing both fields stops a later tap on the originally selected view
                        // from dragging the abandoned move.
                        movedAppointment = null;
                        selectedTextView = null;
                    }
                }

                return false;
            }
        }));

        // Only views given a handler get a drag listener.
        if (dragAndDropHandler != null)
            dragAndDropHandler.initDragListener();

        activity.registerForContextMenu(appointmentTextView);
    }

    /**
     * Works on a fresh Calendar from Calendar.getInstance(), so the caller's calendar is untouched
     * and the default time zone applies. It returns the last millisecond of that day,
     * 23:59:59.999.
     */
    public static long getEndOfDayMillis(Calendar currentDate)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(currentDate.getTimeInMillis());
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);

        return cal.getTimeInMillis();
    }

    /**
     * Same approach as getEndOfDayMillis, returning 00:00:00.000 of the given day.
     */
    public static long getStartOfDayMillis(@NonNull Calendar currentDate)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(currentDate.getTimeInMillis());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTimeInMillis();
    }

    /**
     * Turns a y offset in pixels into a time on the given date, rounded to a multiple of
     * minuteGap, which must be positive because it is used as a divisor. Example: hour height
     * 120px and y 170.4 give yInt 170, hour 1, remainder 50, minutes 25. With a gap of 15, mod is
     * 10, the floor is 15, and 10 > 7 rounds up to 30, giving 1:30. Any result at or past 24:00
     * returns 0 instead of a time.
     */
    static long calcRoundedTimeFromY(String TAG, Resources res, Calendar currentCalendarDate, float orgY, int minuteGap)
    {
        int timeTextHeight = res.getDimensionPixelSize(R.dimen.calender_week_day_hour_height);

        Log.d(TAG, "Y:    " + orgY + ", timeTextHeight: " + timeTextHeight);

        int yInt = Math.round(orgY);
        int remainder = yInt % timeTextHeight;
        int hour = yInt / timeTextHeight;
        // The remainder's fraction of an hour is truncated to whole minutes before rounding.
        int minutes = (int) ((float) remainder / timeTextHeight * 60);

        Log.d(TAG, "yInt: " + yInt + ", Org Time: " + hour + ":" + minutes);

        int mod = minutes % minuteGap;
        minutes = minutes / minuteGap * minuteGap;
        // minuteGap / 2 is integer division, so with a gap of 15 a remainder of 8 or more rounds
        // up, and with a gap of 10 an exact 5 rounds down.
        if (mod > minuteGap / 2)
            minutes += minuteGap;

        // Rounding up can reach 60, which rolls over into the next hour.
        if (minutes == 60)
        {
            hour++;
            minutes = 0;
        }

        Log.d(TAG, "yInt: " + yInt + ", Org Time: " + hour + ":" + minutes);

        if (hour > 24)
        {
            Log.w(TAG, "Out of 24 Hours, returning time millis 0 !!!");
            return 0;
        }
        else if (hour == 24 && minutes >= 0)
        {
            Log.w(TAG, "Out of 24 Hours, returning time millis 0 !!!");
            return 0;
        }

        // A clone, so the caller's calendar keeps its time; only the date carries over.
        Calendar calendar = (Calendar) currentCalendarDate.clone();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minutes);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTimeInMillis();
    }

    /**
     * Replaces all views in dayLayout with one view per timed appointment and appends all-day ones
     * to dayBox, which this method does not clear. Each view gets a new drag handler that shares
     * calDragAndDropContainer. The return value is the smallest top offset among timed
     * appointments in pixels, or -1 when there are none.
     */
    static float placeAppointmentsInDayLayout(@NonNull Activity activity, final CalendarFragment calendarFragment,
                                              LinearLayout dayBox, RelativeLayout dayLayout,
                                              AppointmentsData appointmentsData,
                                              @NonNull final IAppointmentClickListener appointmentClickListener,
                                              int hourHeight, CalendarDragAndDropContainer calDragAndDropContainer)
    {
        // Called before any display metadata is read, since the column number and column count
        // below come from it.
        appointmentsData.arrange();

        // Without this, each call would add a second set of views on top of the previous ones.
        dayLayout.removeAllViews();

        Resources res = activity.getResources();
        final int vGapPx;
        final int hGapPx;
        if (appointmentsData.isDay())
        {
            vGapPx = res.getDimensionPixelSize(R.dimen.calender_day_vgap);
            hGapPx = res.getDimensionPixelSize(R.dimen.calender_day_hgap);
        }
        else
        {
            vGapPx = res.getDimensionPixelSize(R.dimen.calender_week_day_vgap);
            hGapPx = res.getDimensionPixelSize(R.dimen.calender_week_day_hgap);
        }

        float minHeight = -1;
        // Example: an hourHeight of 120 gives 2 pixels per minute.
        float pixelsPerMinute = (float) hourHeight / 60;
        // getWidth is 0 before the layout is measured, so every computed width would then be based
        // on 0.
        int dayWidthPx = dayLayout.getWidth();

        final boolean rtl = NataGeneralParams.getInstance(activity).isRTL();

        for (AppointmentBase appointment : appointmentsData.getAppointmentList())
        {
            if (appointment.isAllDay())
                placeAddAllDayEvent(activity, calendarFragment, dayBox, (AppointmentAllDay) appointment, appointmentClickListener);
            else
            {
                AppointmentBase.DisplayMetaData appointmentDisplayMetaData = appointment.getDisplayMetaData();
                float durationMinutes = appointment.getDurationForCalcDisplay();
                int startHour = appointment.getHour();
                int startMinute = appointment.getMinutes();
                int colNumber = appointmentDisplayMetaData.getColumnNumber();
                int maxColumns = appointmentDisplayMetaData.getMaxColumns();

                // The vertical gap is taken off both ends. Example: 45 minutes at 2px per minute
                // with vGap 2 gives 90 - 4 = 86px.
                float height = ((durationMinutes * pixelsPerMinute) - (vGapPx * 2));

                float gapLeft;
                float width;
                // One column takes the full width less a gap on each side. With several columns,
                // each gets dayWidth / maxColumns using integer division, and columns are numbered
                // from 1. Example: width 300, 3 columns and hGap 4 give a column width of 100.
                // Column 2 is 96 wide at left 104; column 3, the last, subtracts both gaps, so it
                // is 92 wide at left 204 and ends at 296.
                if (maxColumns == 1)
                {
                    width = dayWidthPx - (hGapPx * 2);
                    gapLeft = hGapPx;
                }
                else
                {
                    int colWidthPx = dayWidthPx / maxColumns;
                    if (colNumber == maxColumns)
                        width = (colWidthPx - (hGapPx * 2));
                    else
                        width = (colWidthPx - (hGapPx));
                    gapLeft = ((colNumber - 1) * colWidthPx) + (hGapPx);
                }
                // Example: 9:30 with hourHeight 120 and vGap 2 gives 1080 + 60 + 2 = 1142px.
                float gapTop = (startHour * hourHeight) + (startMinute * pixelsPerMinute) + vGapPx;

                // -1 marks "no timed appointment yet", so the first one always sets minHeight.
                if (minHeight == -1 || (minHeight > gapTop))
                    minHeight = gapTop;

                ViewGroup.LayoutParams lp = new RelativeLayout.LayoutParams((int) width, (int) height);
                Configuration configuration = res.getConfiguration();
                // The side of the margin follows the configuration's layout direction, mirroring
                // the columns in RTL. The separate rtl flag from NataGeneralParams only affects
                // the text.
                if (configuration.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)
                    ((RelativeLayout.LayoutParams) lp).rightMargin = (int) gapLeft;
                else
                    ((RelativeLayout.LayoutParams) lp).leftMargin = (int) gapLeft;
                ((RelativeLayout.LayoutParams) lp).topMargin = (int) gapTop;

                int dayStyle = appointment.getDayStyle(false, false, appointment.isMovedToBalance());
                // Timed appointments fall back to the default appointment style when theirs is 0.
                if (dayStyle == 0)
                    dayStyle = R.style.CalendarDayAppointmentTextView;
                @SuppressLint("RestrictedApi")
                TextView appointmentTextView = new AppCompatTextView(new ContextThemeWrapper(activity, dayStyle));
                appointmentTextView.setElevation(10);

                // Sized from the new params before the view is attached, using the same tables
                // selectAppointment uses.
                updateAppointmentTextViewSizes(res, (RelativeLayout.LayoutParams) lp, appointmentTextView);

                // The ID tag is what selectAppointment and tapDown compare against.
                appointmentTextView.setTag("" + appointment.getID());
                appointmentTextView.setText(appointment.toDayDisplayString(activity, false, rtl));
                if (rtl)
                    appointmentTextView.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);

                CalendarDragAndDropHandler dragAndDropHandler = new CalendarDragAndDropHandler(calDragAndDropContainer);
                // Applied after the themed text colour is set, so a cut appointment starts out
                // dimmed.
                checkCutAppointment(appointment, appointmentTextView);
                registerAppointmentForContextMenu(activity, calendarFragment, appointmentClickListener, appointment,
                        appointmentTextView, dragAndDropHandler);

                dayLayout.addView(appointmentTextView, lp);
            }
        }

        return minHeight;
    }

}

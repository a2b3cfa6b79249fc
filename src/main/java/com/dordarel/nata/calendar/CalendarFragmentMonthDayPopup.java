/*
 * Shows, in a title-less popup activity, every appointment of one day. onCreate reads the day's
 * time from the intent extra, sets a "day month-name year" title and calls fillAppointments.
 * fillAppointments queries nataDB from the start to the end of that day and adds a thin
 * transparent spacer plus a styled, context-menu-enabled TextView for each appointment. With no
 * positive time the list stays empty; with no appointments the popup closes itself.
 */
package com.dordarel.nata.calendar;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordarel.nata.R;
import com.dordarel.nata.common.NataFragmentActivity;
import com.dordarel.nata.common.NataGeneralParams;

import java.util.Calendar;
import java.util.List;

@SuppressWarnings("deprecation")
public class CalendarFragmentMonthDayPopup extends NataFragmentActivity
{
    /**
     * Intent extra key for the day's time in milliseconds; CalendarFragmentMonth puts its calendar
     * time here.
     */
    static public final String INTENT_TIME_IN_MILLIS = "TimeInMillis";

    private Calendar calendar = null;
    private LinearLayout dayLayout;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Android needs window features to be requested before setContentView adds the content.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.layout_calendar_fragment_month_day_popup);
        // Touching outside the popup does not close it; only onCloseClick and onBackClick call
        // finish.
        this.setFinishOnTouchOutside(false);

        long timeInMillis = getIntent().getLongExtra(INTENT_TIME_IN_MILLIS, 0);

        // A missing extra gives 0, which leaves calendar null, so the title is not set and
        // fillAppointments shows nothing.
        if (timeInMillis > 0) {
            TextView textView = (TextView) findViewById(R.id.text_title);
            calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timeInMillis);

            int currentYear = calendar.get(Calendar.YEAR);
            int currentMonth = calendar.get(Calendar.MONTH);
            String text = "" + calendar.get(Calendar.DATE) + " " +
                    CalendarFragmentUtils.getMonthString(getResources(), currentMonth) + " " +
                    currentYear;

            textView.setText(text);
        }

        dayLayout = (LinearLayout)findViewById(R.id.day_layout);

        fillAppointments();
    }

    private void fillAppointments()
    {
        // Cleared first, so calling this again replaces the list rather than adding to it.
        dayLayout.removeAllViews();

        if (calendar == null) return;

        long startTimeMillis = CalendarFragmentUtils.getStartOfDayMillis(calendar);
        long endTimeMillis = CalendarFragmentUtils.getEndOfDayMillis(calendar);

        AppointmentsData appointmentsData = nataDB.appointmentGet(startTimeMillis, endTimeMillis, true);
        List<AppointmentBase> appointmentList = appointmentsData.getAppointmentList();

        // A day with no appointments closes the popup straight away.
        if (appointmentList.size() == 0) {
            finish();
            return;
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int displayWidthPixels = displayMetrics.widthPixels;

        boolean isRTL = NataGeneralParams.getInstance(this).isRTL();
        boolean isXLargeDisplay = getResources().getBoolean(R.bool.isTablet);

        for (AppointmentBase appointment : appointmentList) {
            long startTime = appointment.getStartTimeMillis();
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(startTime);

            TextView spaceTextView = new TextView(this);
            spaceTextView.setBackgroundColor(Color.TRANSPARENT);
            LinearLayout.LayoutParams spaceLayoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 4, 1);
            spaceTextView.setLayoutParams(spaceLayoutParams);
            dayLayout.addView(spaceTextView);

            int style = appointment.getMenuStyle(isXLargeDisplay, displayWidthPixels);
            Context ctx = new ContextThemeWrapper(this, style);

            TextView textView = new TextView(ctx);
            // Only timed appointments get wrap-content params with weight 1; all-day ones keep the
            // defaults.
            if (!appointment.isAllDay()) {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                textView.setLayoutParams(layoutParams);
            }
            textView.setElevation(10);
            // The tag holds the appointment's id as a string.
            textView.setTag("" + appointment.getID());
            textView.setText(appointment.toDayDisplayString(this, true, isRTL));
            this.registerForContextMenu(textView);
            if (isRTL) {
                textView.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
            }
            dayLayout.addView(textView);
        }
    }

    public void onCloseClick(View view) {
        finish();
    }

    public void onBackClick(View view) {
        finish();
    }
}

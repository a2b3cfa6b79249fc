/*
 * Draws a current-time marker on a day calendar: a small triangle in the hours column and a
 * translucent bar in the day column, both placed at a height proportional to the current hour and
 * minute. runTimeLine builds and attaches both views hidden, then starts a Timer whose task posts
 * placeTimeLine to the handler's thread, first after 500 ms and then every 20 seconds.
 * placeTimeLine moves both views and shows them. Once the captured calendar is no longer the
 * current day, it calls stop, notifies the listener that the day ended and drops the listener.
 * stop detaches the views, clears the layout state and cancels the timer.
 */
package com.dordarel.nata.calendar;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordarel.nata.R;
import com.dordarel.nata.common.NataGeneralParams;

import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

class CalendarDayTimeLine {
    private RelativeLayout hoursLayout;
    private RelativeLayout dayLayout;
    private RelativeLayout triangleRelativeLayout;
    private TextView timeLineTextView;

    private Calendar calendar;
    private Timer timer;
    private TimerTask timerTask;

    /**
     * Pixel height of one hour row in hoursLayout; every marker offset is derived from it.
     */
    private int hourHeight;
    /**
     * Created in the constructor, so it is bound to the constructing thread's looper, and timer
     * ticks run there.
     */
    private final Handler handler;
    private Locale local;

    private ICalendarDayTimeLineListener timeLineListener;

    CalendarDayTimeLine() {
        this.triangleRelativeLayout = null;
        this.timeLineTextView = null;
        this.hoursLayout = null;
        this.dayLayout = null;
        this.hourHeight = 0;
        this.handler = new Handler();
        this.timeLineListener = null;
    }

    /**
     * Offset from the top of the day, e.g. hourHeight 120 at 14:30 gives 1680 + 60 = 1740 px; the
     * float sum is truncated by the cast.
     */
    private int getHourAndMinuteHeight(int hour, int minute) {
        return (int) (getHourHeight(hour) + getMinuteHeight(minute));
    }

    /*
    This is the "onTick" of my "timer"
     */
    private void placeTimeLine(Activity activity) {
        Resources resources;
        int topMarginHourAndMinute;
        int triangleTopMargin;
        int topMarginWithPlacement;
        RelativeLayout.LayoutParams params;
        Calendar currentTimeCal;

        // The calendar captured in runTimeLine fixes the day; once the current day no longer
        // matches it, the marker is torn down and dayEnded is sent once, since the listener is
        // then cleared.
        if (false == CalendarFragmentUtils.isCalendarCurrentDay(activity, calendar)) {
            this.stop();
            this.notifyDayEnded();
            this.timeLineListener = null;
            return;
        }

        // A fresh instance each tick supplies the live time, while the stored calendar keeps only
        // the day being shown.
        currentTimeCal = Calendar.getInstance();
        resources = activity.getResources();
        topMarginHourAndMinute = this.getHourAndMinuteHeight(currentTimeCal.get(Calendar.HOUR_OF_DAY), currentTimeCal.get(Calendar.MINUTE));
        triangleTopMargin = (int)resources.getDimension(R.dimen.calendar_timeline_triangle_margin_top);

        // Only the triangle is shifted by the margin dimension; the bar below uses the raw time
        // offset.
        topMarginWithPlacement = topMarginHourAndMinute + triangleTopMargin;
        params = (RelativeLayout.LayoutParams)this.triangleRelativeLayout.getLayoutParams();
        params.topMargin = topMarginWithPlacement;
        this.triangleRelativeLayout.setVisibility(View.VISIBLE);
        // The layout params were changed in place, so a new layout pass is needed for the new
        // margin to take effect.
        this.hoursLayout.requestLayout();
        this.hoursLayout.invalidate();

        params = (RelativeLayout.LayoutParams)this.timeLineTextView.getLayoutParams();
        params.topMargin = topMarginHourAndMinute;
        this.timeLineTextView.setVisibility(View.VISIBLE);
        this.dayLayout.requestLayout();
        this.dayLayout.invalidate();
    }

    /**
     * Teardown runs only while hoursLayout and the triangle are set, and the timer is cancelled
     * only while it exists, so repeated calls after the first do nothing. It relies on dayLayout
     * and the text view being set together with hoursLayout, as runTimeLine does.
     */
    void stop() {
        if ((this.hoursLayout != null) && (this.triangleRelativeLayout != null)) {
            this.hoursLayout.removeView(this.triangleRelativeLayout);
            this.hoursLayout.requestLayout();
            this.hoursLayout.invalidate();
            this.dayLayout.removeView(this.timeLineTextView);
            this.dayLayout.requestLayout();
            this.dayLayout.invalidate();
            this.hoursLayout = null;
            this.triangleRelativeLayout = null;
            this.timeLineTextView = null;
            this.dayLayout = null;
            this.hourHeight = 0;
            this.local = null;
            this.calendar = null;
        }
        if (null != this.timer) {
            this.timer.cancel();
            this.timer = null;
        }
    }

    /**
     * hourHeight must match the hour row height used in hoursLayout, or the marker drifts from the
     * hour lines. Any previous run is stopped first, so the old views and timer are not left
     * behind.
     */
    void runTimeLine(Activity activity, RelativeLayout hoursLayout, RelativeLayout dayLayout, int hourHeight) {
        Resources resources;
        RelativeLayout.LayoutParams params;
        int triangleHeight;
        int triangleWidth;
        int triangleMarginEnd;

        if (this.hoursLayout != null) {
            this.stop();
        }

        this.hoursLayout = hoursLayout;
        this.dayLayout = dayLayout;
        this.hourHeight = hourHeight;

        // Captured once here; placeTimeLine compares this day against today on every tick.
        local = Locale.getDefault();
        calendar = Calendar.getInstance(local);

        this.triangleRelativeLayout = new RelativeLayout(new ContextThemeWrapper(activity, R.style.CalendarDayTimeTriangle));
        this.triangleRelativeLayout.setVisibility(View.GONE);

        if (NataGeneralParams.getInstance(activity).isRTL()) {
            // In right-to-left layouts the triangle is flipped to point the other way.
            this.triangleRelativeLayout.setRotation(180);
        }

        resources = activity.getResources();
        triangleHeight = (int) resources.getDimension(R.dimen.calendar_timeline_triangle_height);
        triangleWidth = (int) resources.getDimension(R.dimen.calendar_timeline_triangle_width);
        triangleMarginEnd = (int) resources.getDimension(R.dimen.calendar_timeline_triangle_margin_end);

        params = new RelativeLayout.LayoutParams(triangleWidth, triangleHeight);
        params.addRule(RelativeLayout.ALIGN_PARENT_END);
        params.setMarginEnd(triangleMarginEnd);

        hoursLayout.addView(this.triangleRelativeLayout, params);

        this.timeLineTextView = new TextView(new ContextThemeWrapper(activity, R.style.CalendarDayTimeLine));
        this.timeLineTextView.setVisibility(View.GONE);
        this.timeLineTextView.setAlpha(0.5f);

        // Returns 0 if dayLayout has not been laid out yet, which makes the bar zero-width.
        int width = dayLayout.getWidth();
        int height = (int) resources.getDimension(R.dimen.calendar_timeline_height);

        params = new RelativeLayout.LayoutParams(width, height);
        params.leftMargin = 0;
        // Only an initial value; the first tick overwrites topMargin before the view is made
        // visible.
        params.topMargin = 50;

        dayLayout.addView(this.timeLineTextView, params);

        startTimer(activity);
    }

    /**
     * Overwrites the timer field, so any earlier timer must already be cancelled, which
     * runTimeLine does through stop.
     */
    private void startTimer(final Activity activity) {
        //set a new Timer
        this.timer = new Timer();

        //initialize the TimerTask's job
        this.initializeTimerTask(activity);

        //schedule the timer, after the first 500ms the TimerTask will run every 20000ms
        this.timer.schedule(this.timerTask, 500, 20000);
    }

    private void initializeTimerTask(final Activity activity) {
        // TimerTask runs on the Timer's background thread, and views must only be touched on the
        // UI thread. Posting to the handler moves placeTimeLine onto that thread.
        this.timerTask = new TimerTask() {
            public void run() {
                handler.post(() -> {
                    CalendarDayTimeLine.this.placeTimeLine(activity);
                });
            }
        };
    }

    private void notifyDayEnded() {
        if (this.timeLineListener != null) {
            this.timeLineListener.dayEnded();
        }
    }

    private float getHourHeight(int hour) {
        return ((float)this.hourHeight * hour);
    }

    private float getMinuteHeight(int minute) {
        // Float division keeps the fraction of a minute, e.g. hourHeight 90 gives 1.5 px per
        // minute, so 20 minutes is 30 px.
        return (((float)this.hourHeight/ 60) * minute);
    }

    void setTimeLineListener(ICalendarDayTimeLineListener timeLineListener) {
        this.timeLineListener = timeLineListener;
    }
}

/*
 * Handles moving appointments between day columns by drag and drop. startDrag begins a drag from
 * the shared CalendarFragmentUtils.selectedTextView, and initDragListener puts one listener on
 * each day layout. ENTERED records the target day's Calendar from the container. LOCATION updates
 * the time tip and scrolls near the edges. DROP turns y into a rounded start time and passes it,
 * with CalendarFragmentUtils.movedAppointment, to the container. State shared across events is the
 * calendar field plus static fields of CalendarFragmentUtils and CalendarFragment.
 */
package com.dordarel.nata.calendar;

import android.content.ClipData;
import android.content.ClipDescription;
import android.util.Log;
import android.view.DragEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.util.Calendar;
import java.util.List;

class CalendarDragAndDropHandler {
    private static final String TAG = "CalDragAndDropHandler";
    private List<RelativeLayout> daysLayoutList;
    private ScrollView scrollView;
    /**
     * Set when a day column is entered and cleared after a successful drop; while it is null,
     * drops are rejected.
     */
    private Calendar calendar;
    private CalendarDragAndDropContainer dropContainer;

    CalendarDragAndDropHandler(CalendarDragAndDropContainer dropContainer) {
        this.calendar = null;
        this.dropContainer = dropContainer;
        // Both are read once here, so the container must already have built its layouts.
        this.daysLayoutList = dropContainer.getDaysLayoutList();
        this.scrollView = dropContainer.getScrollView();
    }

    /**
     * The selected view's tag is used both as the clip label and as the plain-text item, so it
     * must be a non-null CharSequence. The view itself is passed as the drag's local state.
     */
    void startDrag() {
        String[] clipDescription;
        ClipData.Item item;
        ClipData dragData;
        View.DragShadowBuilder shadowBuilder;

        if (CalendarFragmentUtils.selectedTextView == null) {
            Log.e(TAG, "selectedTextView is NULL !!! skip drag.");
            return;
        }

        item = new ClipData.Item((CharSequence)CalendarFragmentUtils.selectedTextView.getTag());
        clipDescription = new String[1];

        clipDescription[0] = ClipDescription.MIMETYPE_TEXT_PLAIN;

        dragData = new ClipData(CalendarFragmentUtils.selectedTextView.getTag().toString(), clipDescription, item);
        shadowBuilder = new View.DragShadowBuilder(CalendarFragmentUtils.selectedTextView);

        CalendarFragmentUtils.selectedTextView.startDrag(dragData, shadowBuilder, CalendarFragmentUtils.selectedTextView, 0);
    }

    /**
     * Must run after the day layouts exist; each layout's previous drag listener is replaced.
     */
    void initDragListener() {
        for (RelativeLayout dayLayout : daysLayoutList) {
            this.initDragListener(dayLayout);
        }
    }

    private void initDragListener(RelativeLayout dayLayout) {
        dayLayout.setOnDragListener((view, dragEvent) -> {
            int dragEventAction;
            float y;

            dragEventAction = dragEvent.getAction();
            y = dragEvent.getY();

            switch (dragEventAction){
                case DragEvent.ACTION_DRAG_EXITED:    // The drag point has exited the bounding box of the View
                    Log.d(TAG, "dayLayout: EXITED");
                    this.dropContainer.hideTimeTipTextView();
                    return true;
                case DragEvent.ACTION_DRAG_STARTED:    // Signal the start of a drag and drop operation.
                    Log.d(TAG, "dayLayout: STARTED");
                    // Returning true here is what makes the platform keep sending this view the
                    // later events of the drag.
                    return true;
                case DragEvent.ACTION_DRAG_ENDED:     // Signal to a View that the drag and drop operation has concluded.
                    Log.d(TAG, "dayLayout: ENDED");
                    this.dropContainer.hideTimeTipTextView();
                    return true;
                case DragEvent.ACTION_DRAG_ENTERED:    // Signal to a View that the drag point has entered
                    Log.d(TAG, "dayLayout: ENTERED");
                    // Each column entered overwrites the date, so the last column entered decides
                    // the drop's day.
                    this.calendar = this.dropContainer.dragEnterView(view);
                    return true;
                case DragEvent.ACTION_DRAG_LOCATION:   // Sent to a view after ACTION_DRAG_ENTERED
                    int dayLayoutHeight = dayLayout.getHeight();
                    int scrollY = this.scrollView.getScrollY();
                    int scrollViewHeight = this.scrollView.getMeasuredHeight();
                    int dy;

                    Log.d(TAG, "y                : " + y);
                    Log.d(TAG, "dayLayoutHeight  : " + dayLayoutHeight);
                    Log.d(TAG, "scrollY          : " + scrollY);
                    Log.d(TAG, "scrollViewHeight : " + scrollViewHeight);

                    if (CalendarFragmentUtils.selectedTextView != null) {
                        int selectedTextViewHeight = CalendarFragmentUtils.selectedTextView.getMeasuredHeight();
                        CharSequence selectedTextViewText = CalendarFragmentUtils.selectedTextView.getText();

                        Log.d(TAG, "selectedTextViewHeight: " + selectedTextViewHeight);
                        Log.d(TAG, "selectedTextViewText  : " + selectedTextViewText);
                    }

                    // Top edge of the dragged item rather than the finger position, so the tip
                    // shows the appointment's start time.
                    float startTimeY = this.getStartTimeY(y);

                    this.dropContainer.showTimeTipTextView(startTimeY, CalendarFragmentDay.ROUND_MINUTES_TO_ON_DRAG);

                    // y is in day-layout coordinates spanning the whole scroll content, so y -
                    // scrollY is the distance from the visible top. For example, scrollY 400 and y
                    // 450 give 50, which scrolls up by min(400, 50) = 50.
                    if ((y - scrollY) < 100) {
                        // The drag point is near the top of the visible area: scroll up.
                        Log.d(TAG, "\tUP /\\");
                        // Starting from scrollY stops the view scrolling past the top.
                        dy = scrollY;

                        if (dy > 0) {
                            if (dy > 50) {
                                dy = 50;
                            }
                            Log.d(TAG, "\t\tdy: " + dy);
                            this.scrollView.smoothScrollBy(0, -dy);
                        }
                    }
                    else if (((scrollViewHeight + scrollY) - y) < 100) {
                        // The drag point is near the bottom of the visible area: scroll down.
                        Log.d(TAG, "\tDOWN \\/");

                        // Remaining distance to the content bottom, each step capped at 50 px. For
                        // example, heights 2400 and 800 with scrollY 1580 leave 20 px.
                        dy = (dayLayoutHeight - (scrollViewHeight + scrollY));
                        if (dy > 0) {
                            if (dy > 50) {
                                dy = 50;
                            }
                            Log.d(TAG, "\t\tdy: " + dy);
                            this.scrollView.smoothScrollBy(0, dy);
                        }
                    }
                    return true;
                case DragEvent.ACTION_DROP:            // Signal to a View that the dragged item has been dropped on it
                    this.dropContainer.hideTimeTipTextView();

                    // No column has been entered, so there is no date to drop onto.
                    if (this.calendar == null) {
                        Log.e(TAG, "calendar is NULL !!!");
                        return false;
                    }

                    long startTimeMillis = CalendarFragmentUtils.calcRoundedTimeFromY(
                        TAG,
                        this.dropContainer.getActivity().getResources(),
                        this.calendar,
                        this.getStartTimeY(y),
                        CalendarFragmentDay.ROUND_MINUTES_TO_ON_DRAG);


                    // calcRoundedTimeFromY returning 0 is treated as a failed conversion, and the
                    // drop is refused.
                    if (startTimeMillis == 0) {
                        Log.e(TAG, "startTimeMillis == 0 !!!");
                        return false;
                    }

                    this.dropContainer.dropFinished(
                        view,
                        CalendarFragmentUtils.movedAppointment,
                        startTimeMillis);

                    // The shared drag state is cleared only after a successful drop, so the next
                    // drag starts clean.
                    CalendarFragmentUtils.movedAppointment = null;
                    CalendarFragment.selectedAppointment = null;
                    this.calendar = null;
                    return true;
                default:
                    Log.d(TAG, "dayLayout: " + dragEventAction);
                    // Unhandled actions report that the event was not consumed.
                    return false;
            }
        });
    }

    /**
     * Shifts y up by half the dragged view's height using integer division, e.g. y 500 with height
     * 61 gives 470.
     */
    private float getStartTimeY(float y) {
        return ((CalendarFragmentUtils.selectedTextView != null) ?
                        (y - (CalendarFragmentUtils.selectedTextView.getHeight() / 2)) :
                        y);
    }
}

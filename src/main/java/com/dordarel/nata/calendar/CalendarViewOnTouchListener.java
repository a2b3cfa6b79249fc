/*
 * Turns touch events on calendar views into tap-down and selection callbacks on an
 * ICalendarViewSelectionListener, and ignores every event while that listener reports inactive. A
 * down records its position and calls tapDown, and an up calls viewSelected. The first move after
 * a down also calls viewSelected if the finger stayed within the threshold on both axes. The
 * callback's result is returned as whether the event was consumed.
 */
package com.dordarel.nata.calendar;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

class CalendarViewOnTouchListener implements View.OnTouchListener {

    private static final String     TAG                         = "CalendarOnTouchListener";
    /**
     * Threshold, in the same pixel units as MotionEvent coordinates, below which a move still
     * counts as a tap.
     */
    private static final float      ACTION_MOVE_DELTA_XY_IGNORE = 6.5f;

    private ICalendarViewSelectionListener  viewSelectionListener   = null;
    /**
     * True only between a down and the first following move or up, so only one move per press is
     * tested.
     */
    private boolean                         downPressed             = false;

    /**
     * Position of the last down event; getY exposes y to callers.
     */
    private float x = 0;
    private float y = 0;

    CalendarViewOnTouchListener(final ICalendarViewSelectionListener viewSelectionListener) {

        this.viewSelectionListener = viewSelectionListener;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {

        boolean ret = false;

        if (!viewSelectionListener.isActive())
            return ret;

        final int action = event.getAction();

        switch (action) {

            case MotionEvent.ACTION_MOVE:

                if( downPressed) {
                    downPressed = false;

                    float xMoveTo = event.getX();
                    float yMoveTo = event.getY();

                    float deltaX = Math.abs( xMoveTo - x);
                    float deltaY = Math.abs( yMoveTo - y);

                    // Example: down at (100,200) and move to (104,205) gives deltas 4 and 5, both
                    // under 6.5, so the view is selected; a move to (100,207) gives deltaY 7, so
                    // it is not.
                    if( (deltaX < ACTION_MOVE_DELTA_XY_IGNORE) && (deltaY < ACTION_MOVE_DELTA_XY_IGNORE) ) {
                        Log.d(TAG, "ACTION_MOVE: Calling viewSelected on " + view.getClass().getSimpleName());
                        ret = viewSelectionListener.viewSelected(view, true);
                    }
                }
                break;
            case MotionEvent.ACTION_DOWN:

                x = event.getX();
                y = event.getY();

                downPressed = true;

                Log.d(TAG, "ACTION_DOWN: Calling tapDown on " + view.getClass().getSimpleName());
                ret = viewSelectionListener.tapDown(view, x, y);
                break;

            case MotionEvent.ACTION_UP:

                Log.d(TAG, "ACTION_UP:   Calling viewSelected on " + view.getClass().getSimpleName());
                downPressed = false;
                ret = viewSelectionListener.viewSelected(view, true);
                break;

            default:
                break;
        }

        return ret;
    }

    float getY() {
        return y;
    }
}

/*
 * Sets up a RecyclerView with a vertical list layout, an optional divider and its own tap handling
 * that tracks one selected row. Touches reach a GestureDetector through onInterceptTouchEvent:
 * single taps select the row or, with auto-unselect, clear it, and double taps and long presses
 * call the matching INataClickListener method. A listener returning true handles the click itself
 * and the view leaves the selection alone. clickPosition holds the last tapped row, and
 * duringDBClick makes tap handling skip the event following a double tap.
 */
package com.dordarel.nata.common;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class NataRecyclerView extends RecyclerView implements RecyclerView.OnItemTouchListener
{
    private static final String TAG = "NataRecyclerView";
    private NataRecyclerViewAdapter adapter = null;
    private INataClickListener clickListener = null;
    private boolean duringDBClick = false;
    private int clickPosition = -1;

    private GestureDetector gestureDetector;
    private boolean autoUnSelect = false;
    private boolean longPressEnabled = true;
    private boolean doubleTapEnabled = true;
    private boolean allowSelection = true;
    private boolean verticalDecoration = true;

    public NataRecyclerView(Context context)
    {
        this(context, null);
    }

    public NataRecyclerView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public NataRecyclerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        Log.d(TAG, "In NataRecyclerView");
        setHasFixedSize(true);
        setLayoutManager(new LinearLayoutManager(context));
        // The flag is read on every draw, so setVerticalDecoration only shows on the next redraw.
        addItemDecoration(new NataDividerItemDecoration(context, DividerItemDecoration.VERTICAL) {
            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                if (verticalDecoration) {
                    super.onDraw(c, parent, state);
                }
            }
        });
        setItemAnimator(new DefaultItemAnimator());
        addOnItemTouchListener(this);

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onDoubleTapEvent(MotionEvent event)
            {
                // Returning true with double tap off still makes the detector report the event as
                // handled, so onInterceptTouchEvent treats the second tap like a single tap.
                if (!doubleTapEnabled)
                {
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    View choice = findChildViewUnder(event.getX(), event.getY());
                    if( null != choice )
                    {
                        int myPosition = getChildLayoutPosition(choice);
                        // A second tap on a different row only records that row; a second tap on
                        // the row already in clickPosition, e.g. row 3 tapped twice, is a double
                        // tap.
                        if (clickPosition != myPosition)
                        {
                            clickPosition = myPosition;
                            return true;
                        }
                        else
                        {
                            // Set before the listener runs so the next tap handling in
                            // onInterceptTouchEvent is skipped once and the double tap doesn't
                            // also fire onItemClick.
                            duringDBClick = true;
                            boolean multipleClick = false;
                            if (clickListener != null)
                            {
                                multipleClick = clickListener.onItemDoubleClick(getChildLayoutPosition(choice), choice);
                            }
                            if (!multipleClick)
                            {
                                adapter.setSelectedPosition(myPosition);
                            }
                            return multipleClick;
                        }
                    }
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent event)
            {
                if (!longPressEnabled)
                {
                    return;
                }
                View choice = findChildViewUnder(event.getX(), event.getY());
                if( (null != choice) )
                {
                    // A long press changes the adapter's selection but not clickPosition.
                    int myPosition = getChildLayoutPosition(choice);

                    boolean multipleClick = false;
                    if (clickListener != null)
                    {
                        multipleClick = clickListener.onItemLongClick(getChildLayoutPosition(choice), choice);
                    }
                    if (!multipleClick)
                    {
                        adapter.setSelectedPosition(myPosition);
                    }
                }
            }

            // Returning true makes the detector report each single tap up, which is what triggers
            // the tap handling in onInterceptTouchEvent.
            @Override
            public boolean onSingleTapUp(MotionEvent e)
            {
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e)
    {
        // With selection off, touches never reach the gesture detector, so long press and double
        // tap are off as well.
        if (!allowSelection)
        {
            return false;
        }
        if (gestureDetector.onTouchEvent(e))
        {
            View choice = rv.findChildViewUnder(e.getX(), e.getY());
            if( null != choice )
            {
                int myPosition = rv.getChildLayoutPosition(choice);
                boolean multipleClick = false;

                if (!duringDBClick)
                {
                    // With auto-unselect, tapping the row already in clickPosition clears the
                    // selection to -1 and calls onUnSelect instead of onItemClick.
                    if (autoUnSelect && clickPosition == myPosition)
                    {
                        clickPosition = -1;
                        adapter.setSelectedPosition(clickPosition);
                        if (clickListener != null)
                        {
                            clickListener.onUnSelect();
                        }
                    }
                    else
                    {
                        if (clickListener != null)
                        {
                            multipleClick = clickListener.onItemClick(myPosition, choice);
                        }
                        if (!multipleClick)
                        {
                            clickPosition = myPosition;
                            adapter.setSelectedPosition(clickPosition);
                        }
                    }
                }
                else
                {
                    duringDBClick = false;
                }
                // Returning true when the listener handled the tap makes the RecyclerView take the
                // rest of the gesture, so child views don't get it.
                return multipleClick;
            }
        }
        return false;
    }

    /**
     * Required by OnItemTouchListener; intercepted events need no further handling here.
     */
    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e)
    {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept)
    {
    }

    @Override
    public void setAdapter(RecyclerView.Adapter adapter)
    {
        super.setAdapter(adapter);
        // Only a NataRecyclerViewAdapter is kept for selection updates; tap handling and
        // setUnselected call it, so one must be set before the user can tap.
        if (adapter instanceof NataRecyclerViewAdapter)
        {
            this.adapter = (NataRecyclerViewAdapter) adapter;
        }
    }

    public void setUnselected()
    {
        this.adapter.setUnselected();
    }

    public void setNataClickListener(INataClickListener clickListener)
    {
        this.clickListener = clickListener;
    }

    public void setAutoUnSelect(boolean enable)
    {
        this.autoUnSelect = enable;
    }

    public void setDoubleTapEnabled(boolean enable)
    {
        this.doubleTapEnabled = enable;
    }

    public void setLongPressEnabled(boolean enable)
    {
        this.longPressEnabled = enable;
    }

    public void setAllowSelection(boolean allowSelection)
    {
        this.allowSelection = allowSelection;
    }
    public void setVerticalDecoration(boolean verticalDecoration)
    {
        this.verticalDecoration = verticalDecoration;
    }
}

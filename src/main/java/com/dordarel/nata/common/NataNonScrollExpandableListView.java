/*
 * Measures the expandable list to the full height of its content instead of letting it scroll, and
 * stores that height in its layout params.
 */
package com.dordarel.nata.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

public class NataNonScrollExpandableListView extends ExpandableListView
{
    public NataNonScrollExpandableListView(Context context)
    {
        super(context);
    }

    public NataNonScrollExpandableListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public NataNonScrollExpandableListView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    // Measure with a practically unlimited height so every row is laid out and nothing scrolls
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The top two bits of a MeasureSpec hold the mode, so the size is shifted right by two to
        // fit in the remaining 30 bits.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);

        ViewGroup.LayoutParams params = getLayoutParams();
        // Writing the measured height into the layout params makes the parent lay the view out at
        // that full height.
        params.height = getMeasuredHeight();
    }
}

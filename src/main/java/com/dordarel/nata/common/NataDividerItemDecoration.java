/*
 * DividerItemDecoration subclass that only forwards the context and orientation to its parent
 * constructor.
 */
package com.dordarel.nata.common;

import android.content.Context;

import androidx.recyclerview.widget.DividerItemDecoration;

public class NataDividerItemDecoration extends DividerItemDecoration
{
    public NataDividerItemDecoration(Context context, int orientation)
    {
        super(context, orientation);
    }
}

/*
 * Spinner that can put a leading "select" placeholder in front of its items. When given a
 * non-empty adapter whose first item is a String, it copies every item's text into a
 * NataSpinnerAdapter and, if the showNotSelected XML attribute is true, inserts the placeholder at
 * position 0.
 */
package com.dordarel.nata.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.SpinnerAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

import com.google.common.collect.Lists;
import com.dordarel.nata.R;

import java.util.List;

public class NataSpinner extends AppCompatSpinner {
    protected String notSelectedText;
    protected boolean showNotSelected;

    public NataSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The TypedArray is recycled in finally so it is released even if reading the attribute
        // throws.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.NataSpinner, 0, 0);
        try {
            showNotSelected = a.getBoolean(R.styleable.NataSpinner_showNotSelected, false);
        } finally {
            a.recycle();
        }
        notSelectedText = context.getString(R.string.select);
    }

    @Override
    public void setAdapter(final SpinnerAdapter adapter) {
        SpinnerAdapter newAdapter = adapter;

        // Adapters that are already NataSpinnerAdapter, empty, or not String-first pass through
        // unchanged; with the placeholder on, original item i ends up at position i + 1.
        if (!(adapter instanceof NataSpinnerAdapter) && adapter.getCount() > 0 && adapter.getItem(0) instanceof String) {
            List<String> newItems = Lists.newArrayList();
            for (int i = 0; i < adapter.getCount(); i++) {
                newItems.add(adapter.getItem(i).toString());
            }

            if (showNotSelected) {
                newItems.add(0, notSelectedText);
            }

            newAdapter = new NataSpinnerAdapter<>(this, newItems);
        }

        super.setAdapter(newAdapter);
    }

    public String getNotSelectedText() {
        return notSelectedText;
    }

    public boolean isShowNotSelected() {
        return showNotSelected;
    }
}

/*
 * Base adapter that paints each bound row as highlighted or plain, and offers a helper that bolds
 * and colours the first case-insensitive match of a search term. Subclasses change which rows
 * count as selected through setSelectedPosition, setAllSelected or setUnselected. onBindViewHolder
 * reads that state on every bind, so a subclass override that skips super loses the colouring.
 */
package com.dordarel.nata.common;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dordarel.nata.R;

public abstract class NataRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    /**
     * Adapter position of the single highlighted row, or NO_POSITION when there is none; while
     * allSelected is true every row is highlighted regardless of this value.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;
    private boolean allSelected = false;
    protected Context context;

    /**
     * These three fields hold resolved colour ints, not resource IDs, read once in the constructor
     * through NataScreenUtils.getColorFromResID.
     */
    private int selectedBackgroundID;
    private int selectedForegroundID;
    private int foregroundID;

    protected NataRecyclerViewAdapter(Context context) {
        this.context = context;

        selectedBackgroundID = NataScreenUtils.getColorFromResID(context, R.color.button_background_stroke_color);
        selectedForegroundID = NataScreenUtils.getColorFromResID(context, R.color.button_text_color_pressed);
        foregroundID = NataScreenUtils.getColorFromResID(context, R.color.text_view_foreground);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        // All other rows get the normal text colour on a transparent background, which also resets
        // a recycled view that was highlighted when it was last bound.
        if (allSelected || selectedPosition == position) {
            // Highlight the background and text of the selected item
            setViewTextColor(holder.itemView, selectedForegroundID, selectedBackgroundID);
        } else {
            setViewTextColor(holder.itemView, foregroundID, Color.TRANSPARENT);
        }
    }

    /**
     * Walks the tree depth-first, setting the background on the view and every nested ViewGroup
     * and the text colour on every TextView leaf; a root that is not a ViewGroup gets only its
     * background.
     */
    private static void setViewTextColor(View view, int foregroundID, int backgroundID) {
        view.setBackgroundColor(backgroundID);

        if (!(view instanceof ViewGroup)) {
            return;
        }

        ViewGroup viewGroup = (ViewGroup) view;
        for (int i = 0; i < viewGroup.getChildCount(); ++i) {
            View childView = viewGroup.getChildAt(i);
            if (childView instanceof ViewGroup) {
                setViewTextColor(childView, foregroundID, backgroundID);
            } else if (childView instanceof TextView) {
                ((TextView)childView).setTextColor(foregroundID);
            }
        }
    }

    /**
     * Clears both the single position and the all-rows flag.
     */
    protected void setUnselected() {
        setSelectedPosition(RecyclerView.NO_POSITION);
        setAllSelected(false);
    }

    protected void setSelectedPosition(int selectedPosition) {
        // Notifying the old position before the field changes rebinds that row with the new state,
        // and the second call rebinds the new row; e.g. moving from 3 to 5 rebinds rows 3 and 5.
        notifyItemChanged(this.selectedPosition);
        this.selectedPosition = selectedPosition;
        notifyItemChanged(this.selectedPosition);
    }

    protected void setColoredText(TextView colorTextView, String text, String colorText) {
        boolean colorSet = false;
        if (colorText != null && colorText.length() > 0 && text != null) {
            // Case-insensitive search, the original text is displayed
            int startIndex = text.toLowerCase().indexOf(colorText.toLowerCase());
            // Worked out before the -1 check but used only on a match; e.g. text "Hello World"
            // with term "wor" gives start 6 and end 9.
            int endIndex = startIndex + colorText.length();
            if (startIndex != -1) {
                Spannable spanText = new SpannableString(text);
                // One empty state set matches every state, so the span is always blue; size -1
                // keeps the current text size and a null family keeps the typeface family.
                int[][] states = {{}};
                int[] textColors = {Color.BLUE};
                ColorStateList colorStateList = new ColorStateList(states, textColors);
                TextAppearanceSpan textAppearance = new TextAppearanceSpan(null, Typeface.BOLD, -1, colorStateList, null);

                spanText.setSpan(textAppearance, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                colorTextView.setText(spanText);
                colorSet = true;
            }
        }

        // A null or empty term, null text or no match all fall back to the plain text.
        if (!colorSet) {
            colorTextView.setText(text);
        }
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    protected void setAllSelected(boolean allSelected) {
        this.allSelected = allSelected;
    }
}

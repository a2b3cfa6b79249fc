package com.dordarel.nata.haircolor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dordarel.nata.R;
import com.dordarel.nata.common.NataRecyclerViewAdapter;

import java.util.List;

/**
 * Table of color rows. It holds the caller's list itself, not a copy, so removeSelected changes
 * the list owned by HairColorData.
 */
class HairColorColorTableRecyclerViewAdapter extends NataRecyclerViewAdapter<HairColorColorTableRecyclerViewAdapter.DataObjectHolder> {
    private List<HairColorRow> colorsArrayList;

    HairColorColorTableRecyclerViewAdapter(Context ctx, List<HairColorRow> myDataset) {
        super(ctx);
        colorsArrayList = myDataset;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public DataObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new view.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_hair_color_color_table_item, parent, false);
        return new DataObjectHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(DataObjectHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        // Get element from your dataset at this position and replace the contents of the view with that element:
        HairColorRow item = colorsArrayList.get(position);

        holder.colorTextView.setText(item.getColor());
        // The amount is stored as a string, so it is shown as stored.
        holder.amountTextView.setText(item.getAmount());
        holder.commentsTextView.setText(item.getComments());
    }

    @Override
    public int getItemCount() {
        return colorsArrayList.size();
    }

    /**
     * Removes the selected row from the shared list and clears the selection. No selection, or a
     * selected position at or past the end of the list, is ignored.
     */
    void removeSelected() {
        int position = getSelectedPosition();
        if (position >= 0 && colorsArrayList.size() > position) {
            colorsArrayList.remove(position);
            setUnselected();
            notifyDataSetChanged();
        }
    }

    // Holds the views of a single color table row:
    static class DataObjectHolder extends RecyclerView.ViewHolder {
        TextView colorTextView;
        TextView amountTextView;
        TextView commentsTextView;

        DataObjectHolder(View itemView) {
            super(itemView);

            colorTextView = itemView.findViewById(R.id.colorTextView);
            amountTextView = itemView.findViewById(R.id.amountTextView);
            commentsTextView = itemView.findViewById(R.id.commentsTextView);
        }
    }
}

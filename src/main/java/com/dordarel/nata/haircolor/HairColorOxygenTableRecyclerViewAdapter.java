/*
 * Shows a list of oxygen rows in a RecyclerView, inflating one item layout per row with its oxygen
 * and amount text, and removes the selected row on request. The adapter keeps the list it is given
 * rather than a copy. Removals here therefore change the caller's list, and changes made by the
 * caller appear after the next refresh. The selected position comes from the base class.
 */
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

class HairColorOxygenTableRecyclerViewAdapter  extends NataRecyclerViewAdapter<HairColorOxygenTableRecyclerViewAdapter.DataObjectHolder> {
    private List<HairColorOxygenRow> oxygenArrayList;

    HairColorOxygenTableRecyclerViewAdapter(Context context, List<HairColorOxygenRow> list) {
        super(context);
        oxygenArrayList = list;
    }

    @Override
    public HairColorOxygenTableRecyclerViewAdapter.DataObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_hair_color_oxygen_table_item, parent, false);
        return new DataObjectHolder(v);
    }

    @Override
    public void onBindViewHolder(DataObjectHolder holder, int position) {
        // The base binding runs first; after that, the row at this position supplies both texts.
        super.onBindViewHolder(holder, position);

        // position comes from the range reported by getItemCount, so get stays within the list.
        HairColorOxygenRow oxygen = oxygenArrayList.get(position);
        holder.oxygenTextView.setText(oxygen.getOxygen());
        holder.amountTextView.setText(oxygen.getAmount());
    }

    @Override
    public int getItemCount() {
        return oxygenArrayList.size();
    }

    /**
     * Removal is skipped when no row is selected or the selected position is at or past the end
     * of the list. The selection is cleared and the whole list is redrawn afterwards, because
     * every row after the removed one moves up.
     */
    void removeSelected() {
        int position = getSelectedPosition();
        if (position >= 0 && oxygenArrayList.size() > position) {
            oxygenArrayList.remove(position);
            setUnselected();
            notifyDataSetChanged();
        }
    }

    /**
     * Holds the two text views, looked up once per inflated item, so binding only has to set text.
     */
    static class DataObjectHolder extends RecyclerView.ViewHolder {
        TextView oxygenTextView;
        TextView amountTextView;

        DataObjectHolder(View itemView) {
            super(itemView);

            oxygenTextView = itemView.findViewById(R.id.oxygenTextView);
            amountTextView = itemView.findViewById(R.id.amountTextView);
        }
    }
}

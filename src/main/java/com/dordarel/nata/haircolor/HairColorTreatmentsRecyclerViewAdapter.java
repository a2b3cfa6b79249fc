/*
 * Lists treatments by name in a RecyclerView and reports which one is selected. The caller's list
 * is kept as it is. An initial selection is applied in the constructor only when it falls before
 * the end of the list. getSelectedTreatment turns the base class's selected position into a
 * Treatment, returning null instead of throwing when that position is out of range.
 */
package com.dordarel.nata.haircolor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dordarel.nata.R;
import com.dordarel.nata.calendar.Treatment;
import com.dordarel.nata.common.NataRecyclerViewAdapter;

import java.util.List;

class HairColorTreatmentsRecyclerViewAdapter extends NataRecyclerViewAdapter<HairColorTreatmentsRecyclerViewAdapter.DataObjectHolder> {
    private List<Treatment> treatmentsArrayList;

    HairColorTreatmentsRecyclerViewAdapter(Context context, List<Treatment> list, int selectedPosition) {
        super(context);
        treatmentsArrayList = list;
        // A starting position at or past the end is ignored, for example 3 with three treatments,
        // and the base class then keeps its own setting.
        if (treatmentsArrayList.size() > selectedPosition) {
            setSelectedPosition(selectedPosition);
        }
    }

    /**
     * Bounds-checked so that a negative or stale position gives null instead of an exception. For
     * example, position 2 with two treatments returns null.
     */
    private Treatment getTreatmentAt(int position) {
        if ((position >= 0) && (position < treatmentsArrayList.size())) {
            return treatmentsArrayList.get(position);
        }
        return null;
    }

    Treatment getSelectedTreatment() {
        return getTreatmentAt(getSelectedPosition());
    }

    @Override
    public HairColorTreatmentsRecyclerViewAdapter.DataObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_hair_color_treatments_list_item, parent, false);
        return new DataObjectHolder(v);
    }

    @Override
    public void onBindViewHolder(DataObjectHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        // The item shows only the treatment's name.
        Treatment treatment = treatmentsArrayList.get(position);
        holder.itemTextView.setText(treatment.getName());
    }

    @Override
    public int getItemCount() {
        return treatmentsArrayList.size();
    }

    @Override
    public void setSelectedPosition(int selectedPosition) {
        super.setSelectedPosition(selectedPosition);
    }

    /**
     * Caches the item's text view once so that binding only has to set text.
     */
    static class DataObjectHolder extends RecyclerView.ViewHolder {
        TextView itemTextView;

        DataObjectHolder(View itemView) {
            super(itemView);

            itemTextView = itemView.findViewById(R.id.itemTextView);
        }
    }
}

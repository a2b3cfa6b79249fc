/*
 * Array adapter whose drop-down rows mark the spinner's current selection with their own text
 * colour and background drawable, reading the selected position from the spinner each time a row
 * is built.
 */
package com.dordarel.nata.common;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.dordarel.nata.R;

import java.util.List;

public class NataSpinnerAdapter<T> extends ArrayAdapter<T> {
    protected Spinner spinner;

    public NataSpinnerAdapter(Spinner spinner, List<T> data) {
        super(spinner.getContext(), android.R.layout.simple_spinner_item, data);
        setDropDownViewResource(R.layout.layout_nata_spinner_drop_down_item);
        this.spinner = spinner;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The cast assumes the drop-down row's root is a TextView; both branches set colour and
        // background because a recycled row may carry the other state's styling.
        View view = super.getDropDownView(position, convertView, parent);

        TextView spinnerView = (TextView) view;
        int textColorID;
        int backgroundColorID;

        if (position == spinner.getSelectedItemPosition()) {
            textColorID = NataScreenUtils.getColorFromResID(spinner.getContext(), R.color.drop_down_list_item_text_selected_color);
            // Despite the name this holds a drawable resource ID, which setBackgroundResource
            // applies.
            backgroundColorID = R.drawable.nata_spinner_drop_down_item_background_selected;
        } else {
            textColorID = NataScreenUtils.getColorFromResID(spinner.getContext(), R.color.drop_down_list_item_text_color);
            backgroundColorID = R.drawable.nata_spinner_drop_down_item_background_not_selected;
        }

        spinnerView.setTextColor(textColorID);   // text color
        spinnerView.setBackgroundResource(backgroundColorID);

        return spinnerView;
    }
}

/*
 * Shows a spinner for the calendar's first day of the week and stores the chosen day in the
 * general parameters on save. The spinner starts at the stored value, or at the value kept in the
 * saved state after a configuration change. The value moves between spinner, saved state and
 * parameters as the spinner's display text, converted back with parseByDisplay in the current
 * resources. Both save and the summary read the spinner's current selection.
 */
package com.dordarel.nata.wizard;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.dordarel.nata.R;
import com.dordarel.nata.calendar.CalendarFirstDayOfWeek;
import com.dordarel.nata.common.NataActivity;
import com.dordarel.nata.common.NataGeneralParams;

//
// Wizard pages
//////////////////////////////
public class WizardFragmentFirstDayOfWeek extends WizardFragmentBase {
    private final String TAG = "WizardFragmentFirstDayOfWeek";
    private Spinner firstDayOfWeekSpinner;
    /**
     * Label for the summary line, read once while the view is created.
     */
    private String summaryFirstDayOfWeek;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "In onCreateView");

        View view = inflater.inflate(R.layout.layout_wizard_fragment_first_day_of_week, container, false);

        firstDayOfWeekSpinner = view.findViewById(R.id.wizard_first_day_of_week_spinner);

        summaryFirstDayOfWeek = getString(R.string.settings_first_day_of_week);

        final FragmentActivity activity = getActivity();

        // Without an activity the parameters can't be read, so the spinner keeps its default
        // selection.
        if (activity == null) {
            Log.e(TAG, "activity is NULL !!!");
            return view;
        }

        final NataGeneralParams generalParams = NataGeneralParams.getInstance(activity);
        CalendarFirstDayOfWeek firstDayOfWeek = generalParams.getFirstDayOfWeek();

        // A saved value overrides the stored setting, keeping what the user chose before the
        // configuration change.
        if (savedInstanceState != null) {
            String szFirstDayOfWeek = savedInstanceState.getString("firstDayOfWeek");
            firstDayOfWeek = CalendarFirstDayOfWeek.parseByDisplay(getResources(), szFirstDayOfWeek);
        }

        // The spinner is matched by display text, so the text from getDisplay must equal one of
        // the spinner's entries.
        NataActivity.selectSpinnerValue(firstDayOfWeekSpinner, firstDayOfWeek.getDisplay(getResources()));

        return view;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Keep the selected value on orientation change
        savedInstanceState.putString("firstDayOfWeek", firstDayOfWeekSpinner.getSelectedItem().toString());
    }

    @Override
    public void save(@NonNull Context context) {
        // The display text is parsed back into the enum with the current resources, the same
        // conversion used on restore.
        String szFirstDayOfWeek = firstDayOfWeekSpinner.getSelectedItem().toString();
        CalendarFirstDayOfWeek firstDayOfWeek = CalendarFirstDayOfWeek.parseByDisplay(context.getResources(), szFirstDayOfWeek);
        NataGeneralParams.getInstance(context).setFirstDayOfWeek(firstDayOfWeek);
    }

    @Override
    public CharSequence getSummaryText(Context context) {
        // Gives e.g. label + ": <b>Monday</b>", an HTML fragment for the summary page.
        String firstDayOfWeek = firstDayOfWeekSpinner.getSelectedItem().toString();

        return summaryFirstDayOfWeek + ": <b>" + firstDayOfWeek + "</b>";
    }
}

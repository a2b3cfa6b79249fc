/*
 * Welcome page that only inflates its layout; it saves nothing and returns an empty summary, so
 * the summary page skips it.
 */
package com.dordarel.nata.wizard;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dordarel.nata.R;

//
// Wizard pages
//////////////////////////////
public class WizardFragmentWelcome extends WizardFragmentBase {
    private final String TAG = "WizardFragmentWelcome";

    // Fragments need a public no-arg constructor
    public WizardFragmentWelcome() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "In onCreateView");

        View view = inflater.inflate(R.layout.layout_wizard_fragment_welcome, container, false);

        return view;
    }

    /**
     * Nothing to store; the method exists because every page is saved in turn.
     */
    @Override
    public void save(@NonNull Context context) {
    }

    ///////////////////////////////////////////////////////

    @Override
    public String getSummaryText(Context context) {
        // Empty, so showSummary leaves this page out.
        return "";
    }
}

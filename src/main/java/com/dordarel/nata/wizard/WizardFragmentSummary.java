/*
 * Final wizard page: it gathers each page's summary text into one HTML body and shows it. On save
 * it turns off the menu showcase, and its own summary is empty so it adds nothing to the body it
 * builds.
 */
package com.dordarel.nata.wizard;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dordarel.nata.R;
import com.dordarel.nata.common.NataGeneralParams;
import com.dordarel.nata.common.NataScreenUtils;

import java.util.List;

//
// Wizard pages
//////////////////////////////
public class WizardFragmentSummary extends WizardFragmentBase {
    private final String TAG = "WizardFragmentSummary";
    /**
     * Filled by showSummary, so onCreateView must have run before showSummary is called.
     */
    private TextView finishBodyTextView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "In onCreateView");

        View view = inflater.inflate(R.layout.layout_wizard_fragment_summary, container, false);

        finishBodyTextView = view.findViewById(R.id.summaryBodyTextView);

        return view;
    }

    /**
     * Pages are visited in list order, so the body follows the wizard's page order.
     */
    void showSummary(@NonNull Context context, @NonNull List<WizardFragmentBase> fragmentList) {
        StringBuilder sb = new StringBuilder();
        for (WizardFragmentBase fragment : fragmentList) {
            CharSequence szSummary = fragment.getSummaryText(context);

            // Null or empty summaries are skipped, so pages with nothing to report add no blank
            // lines.
            if ((szSummary != null) && (szSummary.length() != 0)) {
                // A separator only goes between non-empty parts: summaries "A", "" and "B" give
                // "A<br/>B".
                if (sb.length() > 0)
                    sb.append("<br/>");

                sb.append(szSummary);
            }
        }

        // The text is rendered as HTML, so the tags written by the other pages show as markup.
        finishBodyTextView.setText(NataScreenUtils.fromHtml(sb));
    }

    @Override
    public void save(@NonNull Context context) {
        // Both flags are passed as false, so the menu showcase is not shown after the wizard ends.
        NataGeneralParams.getInstance(context).setShowMenuShowcase(false, false); // Don't show the menu showcase
    }

    ///////////////////////////////////////////////////////

    @Override
    public String getSummaryText(Context context) {
        // Empty, so showSummary skips this page.
        return "";
  }
}

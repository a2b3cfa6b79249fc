/*
 * Lets the user choose the app language and the currency at the start of the wizard. Unlike the
 * other pages, it writes to the shared general parameters while the user picks: a new language is
 * set and saved at once, the locale context is updated and a "Language.changed" broadcast is sent,
 * while a currency pick is set on the parameters. The spinners start from the stored values and
 * are then overridden by the saved state after a configuration change. save writes both values
 * again, forcing the dd.MM.yyyy date format first when Hebrew is chosen.
 */
package com.dordarel.nata.wizard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dordarel.nata.R;
import com.dordarel.nata.common.NataActivity;
import com.dordarel.nata.common.NataCurrency;
import com.dordarel.nata.common.NataDateFormat;
import com.dordarel.nata.common.NataGeneralParams;
import com.dordarel.nata.common.NataLanguage;
import com.dordarel.nata.common.NataLanguageSpinner;
import com.dordarel.nata.common.NataLocaleHelper;

//
// Wizard pages
//////////////////////////////
public class WizardFragmentLanguageCoin extends WizardFragmentBase {
    private final String TAG = "WizardFragmentLanguageCoin";
    private NataLanguageSpinner languageSpinner;
    private Spinner currencySpinner;
    /**
     * Labels for the summary lines, read when the view is created.
     */
    private String summaryLanguage;
    private String summaryCurrency;

    // Fragments need a public no-arg constructor
    public WizardFragmentLanguageCoin() {
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "In onCreateView");

        View view = inflater.inflate(R.layout.layout_wizard_fragment_language_coin, container, false);

        currencySpinner = view.findViewById(R.id.wizard_currency_spinner);
        languageSpinner = view.findViewById(R.id.wizard_language_spinner);

        summaryLanguage = getString(R.string.settings_language);
        summaryCurrency = getString(R.string.settings_currency);

        // Without an activity the listeners could not update the locale, so the view is returned
        // with the spinners untouched.
        final Activity activity = getActivity();
        if (activity == null) {
            Log.e(TAG, "activity is NULL !!!");
            return view;
        }

        final NataGeneralParams generalParams = NataGeneralParams.getInstance(activity);
        NataLanguage language = generalParams.getLanguage();
        NataCurrency currency = generalParams.getCurrency();

        languageSpinner.selectLanguage(language);
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                NataLanguage languageToLoad = languageSpinner.getSelectedLanguage();
                // The comparison with the stored language means picking the language already in
                // use, such as the initial selection, does nothing.
                if (generalParams.getLanguage() != languageToLoad) {
                    Log.i(TAG, "LanguageTo Load: " + languageToLoad);
                    generalParams.setLanguage(languageToLoad);
                    generalParams.save();

                    // Updates the locale of the activity's context for the new language.
                    NataLocaleHelper.getLocalUpdatedContext(activity);

                    // Other components listening for "Language.changed" learn of the new language
                    // this way.
                    activity.sendBroadcast(new Intent("Language.changed"));
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        NataActivity.selectSpinnerValue(currencySpinner, currency.getDisplay(getResources()));
        currencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                String szCurrency = currencySpinner.getSelectedItem().toString();
                // Currency text is parsed by its display string, so it depends on the resources of
                // the language in force.
                NataCurrency currency = NataCurrency.parseByDisplay(activity.getResources(), szCurrency);
                generalParams.setCurrency(currency);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        // Restore the values after an orientation change
        if (savedInstanceState != null) {
            // The saved language is a value string and the currency a display string, matching
            // what onSaveInstanceState writes.
            String szLanguage = savedInstanceState.getString("language");
            String szCurrency = savedInstanceState.getString("currency");

            NataLanguage language2 = NataLanguage.parseByValue(szLanguage);
            NataCurrency currency2 = NataCurrency.parseByDisplay(getResources(), szCurrency);

            languageSpinner.selectLanguage(language2);
            NataActivity.selectSpinnerValue(currencySpinner, currency2.getDisplay(getResources()));
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Keep the selected values on orientation change
        savedInstanceState.putString("language", languageSpinner.getSelectedLanguage().getValue());
        // Language is stored by value and currency by display text; the restore in onCreateView
        // parses each with the matching method.
        savedInstanceState.putString("currency", currencySpinner.getSelectedItem().toString());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void save(@NonNull Context context) {
        // Both values are read from the spinners, not from the parameters the listeners already
        // updated.
        NataLanguage language = languageSpinner.getSelectedLanguage();

        String szCurrency = currencySpinner.getSelectedItem().toString();
        NataCurrency currency = NataCurrency.parseByDisplay(context.getResources(), szCurrency);

        // First: if Hebrew - Select dd.MM.yyyy format !!!
        if (language == NataLanguage.HEBREW)
            NataGeneralParams.getInstance(context).setDateFormat(NataDateFormat.DOT_DD_MM_YYYY);

        // Language and currency are set after the date format, so a Hebrew choice ends with the
        // dot format in place.
        NataGeneralParams.getInstance(context).setLanguage(language);
        NataGeneralParams.getInstance(context).setCurrency(currency);
    }

    @Override
    public CharSequence getSummaryText(Context context) {
        // Gives label + ": <b>language</b><br/>" + label + ": <b>currency</b>", both in the
        // current resources.
        String language = languageSpinner.getSelectedLanguage().getDisplay(context.getResources());
        String currency = currencySpinner.getSelectedItem().toString();

        return summaryLanguage + ": <b>" + language + "</b><br/>" +
                summaryCurrency + ": <b>" + currency + "</b>"
                ;
    }
}

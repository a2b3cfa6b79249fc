/*
 * Builds a Context whose resources use the language saved in NataGeneralParams.
 * getLocalUpdatedContext reads that language's locale name, sets it on the configuration and
 * creates a new context from it; generateNewContextWrapper wraps that result in a plain
 * ContextWrapper.
 */
package com.dordarel.nata.common;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

public class NataLocaleHelper
{
    public static Context getLocalUpdatedContext(Context original)
    {
        NataGeneralParams param = NataGeneralParams.getInstance(original);

        String languageCode = param.getLanguage().getLocaleName();

        Configuration conf = original.getResources().getConfiguration();

        Locale newLocal = new Locale(languageCode);

        // Above API 25 the locale is also installed as the process-wide default LocaleList, so
        // code reading the default list sees the chosen language too.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
        {
            conf.setLocale(newLocal);

            LocaleList localeList = new LocaleList(newLocal);
            LocaleList.setDefault(localeList);
            conf.setLocales(localeList);
        }
        else
        {
            conf.setLocale(newLocal);
        }

        return original.createConfigurationContext(conf);
    }

    static ContextWrapper generateNewContextWrapper(Context context)
    {
        // Wrap the context
        Context updLoc = NataLocaleHelper.getLocalUpdatedContext(context);
        return new ContextWrapper(updLoc);
    }
}

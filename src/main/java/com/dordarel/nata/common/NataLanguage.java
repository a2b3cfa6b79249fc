/*
 * Enumerates the supported UI languages, each tied to a stored short code, a locale language tag
 * and a string resource holding its display name. The parse methods map a stored code, a display
 * name or a locale name back to a constant. getString reads any resource in the constant's
 * language by building a separate configuration context with that locale, so the caller's own
 * context is left unchanged.
 */
package com.dordarel.nata.common;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.dordarel.nata.R;

import java.io.Serializable;
import java.util.Locale;

public enum NataLanguage implements Serializable {
    /**
     * The first argument is the stored code and the second the locale tag; they need not match,
     * e.g. HEBREW stores "HEB" but uses locale "he".
     */
    ENGLISH("EN", "en", R.string.language_english),
    HEBREW("HEB", "he", R.string.language_hebrew),
    RUSSIAN("RU", "ru", R.string.language_russian),
    UKRAINIAN("UK", "uk", R.string.language_ukrainian),
    SPANISH("ES", "es", R.string.language_spanish),
    GERMAN("DE", "de", R.string.language_german);

    private String val;
    private String localeName;
    private int resourceID;

    NataLanguage(String v, String localeName, int resourceID) {
        val = v;
        this.localeName = localeName;
        this.resourceID = resourceID;
    }

    /**
     * Exact match on the locale tag, so "en-US" finds nothing; unknown names return null, unlike
     * the other parsers, which fall back to ENGLISH, and a null name throws.
     */
    public static NataLanguage parseByLocalName(String localName) {
        // iw is old version of he
        if (localName.equals("iw")) {
            localName = "he";
        }
        for (NataLanguage nataLanguage : NataLanguage.values()) {
            if (nataLanguage.localeName.equals(localName)) {
                return nataLanguage;
            }
        }

        return null;
    }

    public static NataLanguage parseByValue(String val) {
        if (val != null) {
            for (NataLanguage nataLanguage : NataLanguage.values()) {
                if (nataLanguage.val.equals(val)) {
                    return nataLanguage;
                }
            }
        }

        return NataLanguage.getDefault();
    }

    /**
     * Compares against names read from the given resources, so those must be in the same language
     * that produced the display text.
     */
    public static NataLanguage parseByDisplay(Resources resources, String display) {
        if (display != null) {
            for (NataLanguage nataLanguage : NataLanguage.values()) {
                if (nataLanguage.getDisplay(resources).equals(display)) {
                    return nataLanguage;
                }
            }
        }

        return NataLanguage.getDefault();
    }

    public String getValue() {
        return val;
    }

    public String getDisplay(Resources resources) {
        return resources.getString(resourceID);
    }

    public String getString(Context context, int Id) {
        return getLocalizedResources(context).getString(Id);
    }

    private Resources getLocalizedResources(Context context) {
        return getLocalizedResources(context, new Locale(getLocaleName()));
    }

    private Resources getLocalizedResources(Context context, Locale desiredLocale) {
        Configuration conf = context.getResources().getConfiguration();
        // The configuration is copied before setLocale so the caller's context keeps its own
        // locale; e.g. for GERMAN, getString reads the id from the "de" resources and falls back
        // to the default resources when no German string exists.
        conf = new Configuration(conf);
        conf.setLocale(desiredLocale);
        Context localizedContext = context.createConfigurationContext(conf);
        return localizedContext.getResources();
    }

    /**
     * Gives the localized display name followed by the code in parentheses, e.g. the Russian name
     * then "(RU)".
     */
    public String toString(Context context) {
        return getDisplay(context.getResources()) + "(" + val + ")";
    }

    public static NataLanguage getDefault() {
        return NataLanguage.ENGLISH;
    }

    public String getLocaleName() {
        return localeName;
    }
}

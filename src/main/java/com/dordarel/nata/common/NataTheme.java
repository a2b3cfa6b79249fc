/*
 * Lists the app themes, each tied to a display-name string resource plus activity and dialog
 * styles. Lookup by stored value or by display name falls back to PURPLE when nothing matches.
 */
package com.dordarel.nata.common;

import android.content.res.Resources;

import com.dordarel.nata.R;

public enum NataTheme {
    PURPLE(R.string.theme_purple, R.style.Theme_Nata_Purple, R.style.Theme_Nata_Dialog_Purple);

    /**
     * val is the display-name string resource ID and also serves as the value matched by
     * parseByValue and returned by getValue.
     */
    private int val, themeResourceValueActivity, themeResourceValueDialog;

    NataTheme(int val, int themeResourceValueActivity, int themeResourceValueDialog) {
        this.val = val;
        this.themeResourceValueActivity = themeResourceValueActivity;
        this.themeResourceValueDialog = themeResourceValueDialog;
    }

    public static NataTheme parseByValue(int val) {
        for (NataTheme n : NataTheme.values()) {
            if (n.val == val) {
                return n;
            }
        }

        return NataTheme.getDefault();
    }

    /**
     * Compares against names resolved from the given resources, so a name saved under another
     * language does not match and yields the default.
     */
    public static NataTheme parseByDisplay(Resources resources, String display) {
        if (display != null) {
            for (NataTheme n : NataTheme.values()) {
                if (n.getDisplay(resources).equals(display)) {
                    return n;
                }
            }
        }

        return NataTheme.getDefault();
    }

    public String getDisplay(Resources resources) {
        return resources.getString(val);
    }

    public static NataTheme getDefault() {
        return PURPLE;
    }

    public int getThemeResourceValueActivity() {
        return themeResourceValueActivity;
    }

    public int getThemeResourceValueDialog() {
        return themeResourceValueDialog;
    }

    public int getValue() {
        return val;
    }
}

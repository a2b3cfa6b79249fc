/*
 * Lists the date patterns a user can choose, each with a pattern string, a stored code and a
 * resource id for its localized label. getDbValue and parseByValue round-trip the stored code,
 * parseByDisplay maps a shown label back to a constant, and both fall back to MINUS_YYYY_MM_DD.
 */
package com.dordarel.nata.common;

import android.content.res.Resources;

import com.dordarel.nata.R;

public enum NataDateFormat {

    DOT_YYYY_MM_DD("yyyy.MM.dd", "DOT_YYYY_MM_DD", R.string.date_format_dot_yyyy_mm_dd),
    DOT_YYYY_DD_MM("yyyy.dd.MM", "DOT_YYYY_DD_MM", R.string.date_format_dot_yyyy_dd_mm),
    DOT_MM_DD_YYYY("MM.dd.yyyy", "DOT_MM_DD_YYYY", R.string.date_format_dot_mm_dd_yyyy),
    DOT_DD_MM_YYYY("dd.MM.yyyy", "DOT_DD_MM_YYYY", R.string.date_format_dot_dd_mm_yyyy),

    MINUS_YYYY_MM_DD("yyyy-MM-dd", "MINUS_YYYY_MM_DD", R.string.date_format_minus_yyyy_mm_dd),
    MINUS_YYYY_DD_MM("yyyy-dd-MM", "MINUS_YYYY_DD_MM", R.string.date_format_minus_yyyy_dd_mm),
    MINUS_MM_DD_YYYY("MM-dd-yyyy", "MINUS_MM_DD_YYYY", R.string.date_format_minus_mm_dd_yyyy),
    MINUS_DD_MM_YYYY("dd-MM-yyyy", "MINUS_DD_MM_YYYY", R.string.date_format_minus_dd_mm_yyyy),

    SLASH_YYYY_MM_DD("yyyy/MM/dd", "SLASH_YYYY_MM_DD", R.string.date_format_slash_yyyy_mm_dd),
    SLASH_YYYY_DD_MM("yyyy/dd/MM", "SLASH_YYYY_DD_MM", R.string.date_format_slash_yyyy_dd_mm),
    SLASH_MM_DD_YYYY("MM/dd/yyyy", "SLASH_MM_DD_YYYY", R.string.date_format_slash_mm_dd_yyyy),
    SLASH_DD_MM_YYYY("dd/MM/yyyy", "SLASH_DD_MM_YYYY", R.string.date_format_slash_dd_mm_yyyy),
    ;

    private String format;
    /**
     * Every entry's stored code equals its constant name, so parseByValue("SLASH_DD_MM_YYYY")
     * returns SLASH_DD_MM_YYYY.
     */
    private String dbValue;
    private int resourceIDName;

    NataDateFormat(String format, String dbValue, int resourceIDName) {
        this.format = format;
        this.dbValue = dbValue;
        this.resourceIDName = resourceIDName;

    }

    public static NataDateFormat parseByValue(String val) {
        if (val != null) {
            for (NataDateFormat value : NataDateFormat.values()) {
                if (value.getDbValue().equals(val)) {
                    return value;
                }
            }
        }
        return NataDateFormat.getDefault();
    }

    /**
     * Compares the text against labels from the given Resources in declaration order. Null or no
     * match gives the default.
     */
    public static NataDateFormat parseByDisplay(Resources resources, String val) {
        if (val != null) {
            for (NataDateFormat value : NataDateFormat.values()) {
                String display = value.getDisplay(resources);
                if (display.equals(val)) {
                    return value;
                }
            }
        }
        return NataDateFormat.getDefault();
    }


    public String getDisplay(Resources res) {
        return res.getString(resourceIDName);
    }

    public static NataDateFormat getDefault() {
        return MINUS_YYYY_MM_DD;
    }

    public String getDbValue() {
        return dbValue;
    }

    /**
     * The pattern uses date-format letters, where MM is the month and dd the day, so yyyy-dd-MM
     * puts the day before the month.
     */
    public String getFormat() {
        return format;
    }
}

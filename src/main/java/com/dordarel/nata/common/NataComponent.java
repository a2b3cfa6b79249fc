/*
 * Serializable base holding a long id, where NO_ID (-1) means none, plus static helpers for 0/1
 * flags, price text and Unicode direction marks.
 */
package com.dordarel.nata.common;

import java.io.Serializable;
import java.util.Locale;

public class NataComponent implements Serializable {
	
	private long id;
	
	public static final int FALSE_VAL = 0;
	public static final int TRUE_VAL = 1;
	
	public static final long NO_ID = -1;
	
    private static final String MARK_RIGHT_TO_LEFT = "\u200F";
    private static final String MARK_LEFT_TO_RIGHT = "\u200E";

    public static String getPriceFormattedString(float price, boolean forceDecimals, String currency) {
        return getPriceFormattedString(price, forceDecimals) + " " + currency;
    }

    public static String getPriceFormattedString(float price, boolean forceDecimals) {
        
        // Decimals appear when forced or when the value is fractional: 3.5 gives "3.50" and 4.0
        // gives "4"; the separator follows the default locale.
        if(forceDecimals || ((int) price != price)) {
            
            return String.format(Locale.getDefault(), "%2.2f", price);
        }

        return String.valueOf((int) price);
    }

    public NataComponent(long id) {
		this.id = id;
	}

    public static String getRTLMark(boolean isRTL) {
        return isRTL ? MARK_RIGHT_TO_LEFT : MARK_LEFT_TO_RIGHT;
    }

	public static boolean getValueAsBoolean(int value) {
		
		// Only 1 reads as true; 0, 2 or -1 all read as false.
		return value == TRUE_VAL;
	}

    public static int getValueAsInt(boolean value) {

        return value ? TRUE_VAL : FALSE_VAL;
    }

	public long getID() {
		return id;
	}

	public boolean hasID() {
		return id != NO_ID;
	}

	public void setID(long id) {
		this.id = id;
	}
	
}

/*
 * Lists the selectable currencies, pairing a stored code with a localized name and sign. Values
 * are saved and restored through getValue and parseByValue. parseByDisplay maps text shown in the
 * UI, as produced by getDisplay, back to a constant. Both parse methods fall back to getDefault
 * instead of returning null, so callers always get a usable constant. Name and sign text are
 * looked up from resource ids each time they are requested.
 */
package com.dordarel.nata.common;

import android.content.Context;
import android.content.res.Resources;

import com.dordarel.nata.R;

import java.io.Serializable;

/**
 * Each constant holds a code in val plus string resource ids for its name and sign. parseByValue
 * matches that code, not the constant name.
 */
public enum NataCurrency implements Serializable {
    USD("USD", R.string.currency_dollar, R.string.currency_sign_dollar),
    EURO("Euro", R.string.currency_euro, R.string.currency_sign_euro),
    NIS("NIS", R.string.currency_nis, R.string.currency_sign_israel_shekel),
    RUB("RUB", R.string.currency_russian_ruble, R.string.currency_sign_russia_ruble),
    LEK("LEK", R.string.currency_albania_lek, R.string.currency_sign_albania_lek),
    AFN("AFN", R.string.currency_afghanistan_afghani, R.string.currency_sign_afghanistan_afghani),
    AWG("AWG", R.string.currency_guilder, R.string.currency_sign_guilder),
    AZN("AZN", R.string.currency_azerbaijan_new_manat, R.string.currency_sign_azerbaijan_new_manat),
    BYN("BYN", R.string.currency_belarus_ruble, R.string.currency_sign_belarus_ruble),
    BZD("BZD", R.string.currency_belize_dollar, R.string.currency_sign_belize_dollar),
    BOB("BOB", R.string.currency_bolivia_bolíviano, R.string.currency_sign_bolivia_bolíviano),
    BAM("BAM", R.string.currency_bosnia_herzegovina_convertible_marka, R.string.currency_sign_bosnia_herzegovina_convertible_marka),
    BWP("BWP", R.string.currency_botswana_pula, R.string.currency_sign_botswana_pula),
    BGN("BGN", R.string.currency_som_lev, R.string.currency_sign_som_lev),
    BRL("BRL", R.string.currency_brazil_real, R.string.currency_sign_brazil_real),
    KHR("KHR", R.string.currency_cambodia_riel, R.string.currency_sign_cambodia_riel),
    CNY("CNY", R.string.currency_yuan, R.string.currency_sign_yuan),
    CRC("CRC", R.string.currency_costa_rica_colon, R.string.currency_sign_costa_rica_colon),
    HRK("HRK", R.string.currency_croatia_kuna, R.string.currency_sign_croatia_kuna),
    PESO("PESO", R.string.currency_peso, R.string.currency_sign_peso),
    CZK("CZK", R.string.currency_czech_republic_koruna, R.string.currency_sign_czech_republic_koruna),
    DKK("DKK", R.string.currency_denmark_krone, R.string.currency_sign_denmark_krone),
    DOP("DOP", R.string.currency_dominican_republic_peso, R.string.currency_sign_dominican_republic_peso),
    POUND("Pound", R.string.currency_pound, R.string.currency_sign_pound),
    GHS("GHS", R.string.currency_ghana_cedi, R.string.currency_sign_ghana_cedi),
    GTQ("GTQ", R.string.currency_guatemala_quetzal, R.string.currency_sign_guatemala_quetzal),
    HNL("HNL", R.string.currency_honduras_lempira, R.string.currency_sign_honduras_lempira),
    HUF("HUF", R.string.currency_hungary_forint, R.string.currency_sign_hungary_forint),
    INR("INR", R.string.currency_india_rupee, R.string.currency_sign_india_rupee),
    IDR("IDR", R.string.currency_indonesia_rupiah, R.string.currency_sign_indonesia_rupiah),
    RIAL("Rial", R.string.currency_rial, R.string.currency_sign_rial),
    JMD("JMD", R.string.currency_jamaica_dollar, R.string.currency_sign_jamaica_dollar),
    WON("Won", R.string.currency_won, R.string.currency_sign_won),
    LAK("LAK", R.string.currency_laos_kip, R.string.currency_sign_laos_kip),
    MKD("MKD", R.string.currency_macedonia_denar, R.string.currency_sign_macedonia_denar),
    MYR("MYR", R.string.currency_malaysia_ringgit, R.string.currency_sign_malaysia_ringgit),
    RUPEE("Rupee", R.string.currency_rupee, R.string.currency_sign_rupee),
    MNT("MNT", R.string.currency_mongolia_tughrik, R.string.currency_sign_mongolia_tughrik),
    MZN("MZN", R.string.currency_mozambique_metical, R.string.currency_sign_mozambique_metical),
    NIO("NIO", R.string.currency_nicaragua_cordoba, R.string.currency_sign_nicaragua_cordoba),
    NGN("NGN", R.string.currency_nigeria_naira, R.string.currency_sign_nigeria_naira),
    PAB("PAB", R.string.currency_panama_balboa, R.string.currency_sign_panama_balboa),
    PYG("PYG", R.string.currency_paraguay_guarani, R.string.currency_sign_paraguay_guarani),
    PEN("PEN", R.string.currency_peru_sol, R.string.currency_sign_peru_sol),
    PLN("PLN", R.string.currency_poland_zloty, R.string.currency_sign_poland_zloty),
    RON("RON", R.string.currency_romania_new_leu, R.string.currency_sign_romania_new_leu),
    RSD("RSD", R.string.currency_serbia_dinar, R.string.currency_sign_serbia_dinar),
    SOS("SOS", R.string.currency_somalia_shilling, R.string.currency_sign_somalia_shilling),
    ZAR("ZAR", R.string.currency_south_africa_rand, R.string.currency_sign_south_africa_rand),
    CHF("CHF", R.string.currency_switzerland_franc, R.string.currency_sign_switzerland_franc),
    TWD("TWD", R.string.currency_taiwan_new_dollar, R.string.currency_sign_taiwan_new_dollar),
    THB("THB", R.string.currency_thailand_baht, R.string.currency_sign_thailand_baht),
    TRY("TRY", R.string.currency_turkey_lira, R.string.currency_sign_turkey_lira),
    UAH("UAH", R.string.currency_ukraine_hryvnia, R.string.currency_sign_ukraine_hryvnia),
    UYU("UYU", R.string.currency_uruguay_peso, R.string.currency_sign_uruguay_peso),
    VEF("VEF", R.string.currency_venezuela_bolivar, R.string.currency_sign_venezuela_bolivar),
    VND("VND", R.string.currency_viet_nam_dong, R.string.currency_sign_viet_nam_dong),
    ZWD("ZWD", R.string.currency_zimbabwe_dollar, R.string.currency_sign_zimbabwe_dollar),
    ;

    /**
     * For most constants the code equals the constant name. EURO, POUND, RIAL, WON and RUPEE
     * instead store capitalized words such as "Euro".
     */
    private String val;
    /**
     * The resource ids are resolved only against a Resources object supplied by the caller, so the
     * resulting text depends on that object's configuration.
     */
    private int resourceIDName;
    private int resourceIDSign;


    NataCurrency(String val, int resourceIDName, int resourceIDSign) {
        this.val = val;
        this.resourceIDName = resourceIDName;
        this.resourceIDSign = resourceIDSign;
    }

    /**
     * Performs an exact, case-sensitive match on val in declaration order. Null or no match
     * returns USD: "Euro" gives EURO, but "EURO" gives USD.
     */
    public static NataCurrency parseByValue(String val) {
        if (val != null) {
            for (NataCurrency value : NataCurrency.values()) {
                if (value.getValue().equals(val)) {
                    return value;
                }
            }
        }
        return NataCurrency.getDefault();
    }

    /**
     * Resolves each constant's display name from the given Resources and returns the first one
     * that is equal. If two constants share a display string, the one declared earlier wins. Null
     * or unmatched text gives USD.
     */
    public static NataCurrency parseByDisplay(Resources resources, String val) {
        if (val != null) {
            for (NataCurrency value : NataCurrency.values()) {
                String display = value.getDisplay(resources);
                if (display.equals(val)) {
                    return value;
                }
            }
        }
        return NataCurrency.getDefault();
    }

    /**
     * Uses the same lookup as getDisplay, but on the sign resource; neither method caches the
     * string.
     */
    public String getSign(Resources res) {
        return res.getString(resourceIDSign);
    }


    public String getDisplay(Resources res) {
        return res.getString(resourceIDName);
    }

    /**
     * This is an overload taking a Context, not an override of Object.toString, so plain
     * concatenation still prints the constant name. It returns the display name followed by val in
     * parentheses, for example EURO's name then "(Euro)".
     */
    public String toString(Context context) {
        return this.getDisplay(context.getResources()) + "(" + this.val + ")";
    }

    /**
     * Also serves as the result of both parse methods for null or unmatched input.
     */
    public static NataCurrency getDefault() {
        return USD;
    }

    /**
     * parseByValue accepts this code, and every val is distinct, so saving it and parsing it back
     * yields the same constant for every entry.
     */
    public String getValue() {
        return val;
    }

}

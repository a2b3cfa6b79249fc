/*
 * Finds a country code for the device and reports whether a network is connected. getCountryCode
 * tries the SIM country first, then two external geolocation services in turn, and ends with a
 * fixed fallback code, so it never returns null. Each external lookup blocks the calling thread
 * for up to 30 seconds, up to about a minute in all.
 */
package com.dordarel.nata.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.google.common.base.Strings;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class NataNetworkUtils
{
    private static final String TAG = "NataNetworkUtils";

    public static boolean isDeviceOnline(Context context)
    {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr != null ? connMgr.getActiveNetworkInfo() : null;

        return (networkInfo != null && networkInfo.isConnected());
    }

    private static String getCountryCodeFromSystemService(Context context)
    {
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null)
        {
            return null;
        }

        // Uppercased with Locale.ROOT so the result doesn't depend on the device locale's casing
        // rules; an empty ISO, as with no SIM, counts as absent.
        String code = tm.getSimCountryIso();

        if ((code != null) && (!code.isEmpty()))
        {
            return code.toUpperCase(Locale.ROOT);
        }
        else
        {
            return null;
        }
    }

    /**
     * Sends a GET through the shared Volley queue and waits on the future; any failure, whether
     * timeout, HTTP error or a missing jsonKey, is logged and turned into null.
     */
    private static String getCountryCodeFromExternalSite(Context context, String url, String jsonKey)
    {
        Log.d(TAG, "url: " + url);

        try
        {
            RequestFuture<JSONObject> future = RequestFuture.newFuture();
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, future, future);
            NataVolley.getInstance(context).addToRequestQueue(request);

            JSONObject resJson = future.get(30, TimeUnit.SECONDS);
            String countryCode = resJson.getString(jsonKey);

            return countryCode;
        }
        catch (Exception e)
        {
            Log.e(TAG, "Failed to get code from external site: ", e);
            return null;
        }
    }

    public static String getCountryCodeFromExternalSite(Context context)
    {
        String code = getCountryCodeFromExternalSite(context, "http://www.ip-api.com/json", "countryCode");
        // The second service is queried only when the first gives null or an empty string.
        if (Strings.isNullOrEmpty(code))
        {
            code = getCountryCodeFromExternalSite(context, "https://freegeoip.app/json/", "country_code");
        }

        Log.i(TAG, "countryCode: " + code);

        return code;
    }

    public static String getCountryCode(Context context)
    {
        String countryCode = getCountryCodeFromSystemService(context);
        if (countryCode != null)
        {
            return countryCode;
        }

        countryCode = getCountryCodeFromExternalSite(context);

        if (countryCode == null)
        {
            Log.w(TAG, "Setting countryCode to Default Israel: IL !!! Not nice ...");
            countryCode = "IL";
        }

        return countryCode;
    }
}

/*
 * Static telephony helpers with no shared state beyond constants. normalizePhoneNumber uses
 * libphonenumber to turn a local or international number into country code plus national digits.
 * sendSMS splits text into parts and sends it, attaching broadcasts for sent and delivered status.
 * placeAPhoneCall opens the dialer only after isSIMReady and hasTelephony both pass.
 */
package com.dordarel.nata.settings;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.api.client.util.Lists;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.dordarel.nata.analytics.NataAnalytics;

import java.util.ArrayList;

public class NataPhoneUtil {

    private static final String TAG = "NataPhoneUtil";
    /**
     * Action names of the broadcasts fired when an SMS is sent and when it is delivered; a
     * receiver must listen for these same strings to learn the outcome.
     */
    private static final String SENT_SMS_ACTION_NAME = "SMS_SENT";
    private static final String DELIVERED_SMS_ACTION_NAME = "SMS_DELIVERED";

    public static String normalizePhoneNumber(String phoneNumber, String countryCode) {
        Log.d(TAG, "Org Phone Number:   " + phoneNumber + ", countryCode: " + countryCode);
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber phone;
        try {
            // countryCode is the region assumed when the number has no leading '+'; a parse
            // failure is logged and turned into a null result instead of an exception.
            phone = phoneUtil.parse(phoneNumber, countryCode);
        } catch (NumberParseException e) {
            Log.e(TAG, ": ", e);
            return null;
        }
        // Joins the calling code and the national number with no '+', so "054-123-4567" with
        // region "IL" gives 972 and 541234567, which become "972541234567".
        String normalizedPhoneNumber = "" + phone.getCountryCode() + phone.getNationalNumber();
        normalizedPhoneNumber = PhoneNumberUtils.stripSeparators(normalizedPhoneNumber);
        // A result that still fails the global number format check also yields null.
        if (!PhoneNumberUtils.isGlobalPhoneNumber(normalizedPhoneNumber)) {
            Log.e(TAG, "Failed to Send SMS: Invalid Phone Number (" + normalizedPhoneNumber + "), Skipping ...");
            return null;
        }
        Log.d(TAG, "Fixed Phone Number: " + normalizedPhoneNumber);
        return normalizedPhoneNumber;
    }

    static boolean sendSMS(Context context, String phoneNumber, String text) {
        Log.i(TAG, "Org Phone Number: " + phoneNumber + ", Message: " + text);
        // Spaces, dashes and parentheses are removed before the format check, so "+1 (555)
        // 010-0000" is checked as "+15550100000".
        phoneNumber = PhoneNumberUtils.stripSeparators(phoneNumber);

        Log.i(TAG, "Fixed Phone Number: " + phoneNumber);
        if (!PhoneNumberUtils.isGlobalPhoneNumber(phoneNumber)) {
            Log.e(TAG, "Failed to Send SMS: Invalid Phone Number (" + phoneNumber + "), Skipping ...");
            return false;
        }

        PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, new Intent(SENT_SMS_ACTION_NAME), 0);
        PendingIntent deliveredPI = PendingIntent.getBroadcast(context, 0, new Intent(DELIVERED_SMS_ACTION_NAME), 0);

        SmsManager smsManager = SmsManager.getDefault();

        ArrayList<PendingIntent> sentIntents = Lists.newArrayList();
        sentIntents.add(sentPI);

        ArrayList<PendingIntent> deliveryIntents = Lists.newArrayList();
        deliveryIntents.add(deliveredPI);

        // divideMessage splits text into pieces that each fit one SMS; they are sent together as
        // one multipart message.
        ArrayList<String> parts = smsManager.divideMessage(text);
        System.out.println(parts.size());

        smsManager.sendMultipartTextMessage(phoneNumber, null, parts, sentIntents, deliveryIntents);

        // true only means the message was handed to SmsManager; the real result arrives later
        // through the sent and delivered broadcasts.
        return true;
    }

    /**
     * null and empty input are rejected before separators are stripped and the format is checked.
     */
    public static boolean isValidPhoneNumber(String phone) {
        return phone != null &&
                !phone.isEmpty() &&
                PhoneNumberUtils.isGlobalPhoneNumber(PhoneNumberUtils.stripSeparators(phone));
    }

    public static boolean isSIMReady(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (null == tm) {
            Log.w(TAG, "isSIMReady: TELEPHONY_SERVICE NOT Exists.");
            return false;
        }
        int simState = tm.getSimState();
        Log.d(TAG, "isSIMReady: " + simState);
        // Only SIM_STATE_READY counts; absent, locked or unknown SIM states all return false.
        return simState == TelephonyManager.SIM_STATE_READY;
    }

    /**
     * Returns silently when either check fails. ACTION_DIAL only opens the dialer with the number
     * filled in, and the user still has to press call.
     */
    public static void placeAPhoneCall(Activity activity, String phoneNumber) {
        if (!isSIMReady(activity)) {
            return;
        }
        if (!hasTelephony(activity)) {
            return;
        }
        Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
        activity.startActivity(callIntent);
        NataAnalytics.sendEvent(activity, "BroadcastReceiver", "Place a Phone Call");
    }

    public static boolean hasTelephony(Context context) {
        return hasFeature(context, PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * Scans the device's declared features by name; entries with a null name are skipped.
     */
    private static boolean hasFeature(Context context, String featureName) {
        PackageManager pm = context.getPackageManager();
        FeatureInfo[] features = pm.getSystemAvailableFeatures();
        for (FeatureInfo f : features) {
            if (f.name != null) {
                if (f.name.equals(featureName)) {
                    return true;
                }
            }
        }
        return false;
    }
}

/*
 * Static helpers that report screen views and content-selection events to Firebase Analytics. Each
 * first checks a shared gate: reporting is off when NataActivity.isCloseToCompileTime() returns
 * true, unless DEBUG_ANALYTICS forces it on.
 */
package com.dordarel.nata.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dordarel.nata.common.NataActivity;

public class NataAnalytics {

    private static final String TAG = NataAnalytics.class.getSimpleName();
    private static final boolean DEBUG_ANALYTICS = false;

    private static boolean isAnalyticsEnable() {
        if (DEBUG_ANALYTICS) {
            return true;
        } else if (NataActivity.isCloseToCompileTime()) {
            return false;
        } else {
            return true;
        }
    }

    public static void sendScreenName(Activity activity, String screenName) {
        // Checked before the gate, so a null or empty name is logged with a stack trace, to find
        // the caller, even when analytics are off.
        if (screenName == null || screenName.isEmpty()) {
            Log.e(TAG, ": ", new Exception("ScreenName is Empty !!!"));
            return;
        }
        if (!isAnalyticsEnable()) {
            return;
        }

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        // No class override is passed, so the library uses its default.
        firebaseAnalytics.setCurrentScreen(activity, screenName, null);
    }

    public static void sendEvent(Context context, String category, String item) {
        if (!isAnalyticsEnable()) {
            return;
        }

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();
        // Category and item fill the standard item-category and item-name parameters of the
        // predefined select-content event.
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, item);
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }
}

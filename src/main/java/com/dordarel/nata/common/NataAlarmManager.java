/*
 * Schedules and cancels broadcast alarms with AlarmManager for a given intent. Every call builds
 * its PendingIntent through getPendingIntent from the intent and a request code, so cancel finds
 * an alarm only when both match the ones used to schedule it. A missing AlarmManager service makes
 * a call do nothing, and exceptions from AlarmManager are logged and swallowed.
 */
package com.dordarel.nata.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class NataAlarmManager {

    private static final String TAG = NataAlarmManager.class.getSimpleName();

    // Use this carefully! (to prevent waking device)
    public static void setInexactRepeatingRtcWakeup(Context context, Intent intentAction, long firstAlertMillis, long intervalMillis) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;

        // Request code 0 is the one the two-argument cancel uses.
        PendingIntent pendingIntent = getPendingIntent(context, intentAction, 0);

        try {
            Log.d(TAG, "Scheduling BroadcastReceiver (" + intentAction.getAction() + ")");
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, firstAlertMillis, intervalMillis, pendingIntent);

        } catch (Exception ex) {
            Log.e(TAG, ": ", ex);
        }
    }

    /**
     * Distinct request codes let one intent hold separate alarms, for example codes 1 and 2.
     */
    public static void setRtcWakeup(Context context, Intent intentAction, int reqCode, long timeInMillis) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;

        PendingIntent pendingIntent = getPendingIntent(context, intentAction, reqCode);

        try {
            Log.d(TAG, "Scheduling (" + intentAction.getAction() + ")");
            alarmManager.set(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);

        } catch (Exception ex) {
            Log.e(TAG, ": ", ex);
        }
    }

    public static void cancel(Context context, Intent intentAction) {
        cancel(context, intentAction, 0);
    }

    public static void cancel(Context context, Intent intentAction, int reqCode) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;

        PendingIntent pendingIntent = getPendingIntent(context, intentAction, reqCode);

        try {
            Log.d(TAG, "Cancel (" + intentAction.getAction() + ")");
            alarmManager.cancel(pendingIntent);
        } catch (Exception ex) {
            Log.e(TAG, ": ", ex);
        }
    }

    /**
     * FLAG_CANCEL_CURRENT drops any existing PendingIntent for the same intent and code and builds
     * a new one; FLAG_IMMUTABLE exists from API 23 and is added there. Intents match on action,
     * data, type, component and categories, not extras.
     */
    private static PendingIntent getPendingIntent(Context context, Intent intentAction, int reqCode) {
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getBroadcast(context, reqCode, intentAction,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(context, reqCode, intentAction,
                    PendingIntent.FLAG_CANCEL_CURRENT);
        }

        return pendingIntent;
    }
}

/*
 * Meters how many activity launches the app allows, keeping a count of free actions in private
 * shared preferences where -1 means unlimited. Launches go through startActivity, which checks the
 * count, starts the intent if allowed, then spends one action. The license callbacks switch the
 * stored value between unlimited and the fixed allowance of 40.
 */
package com.dordarel.nata.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dordarel.nata.menu.MenuActivity;

public class NataActionCounter {
    
    private static final int FREE_ACTIONS_NO_LIMIT = -1;
    
    private static final int FREE_ACTIONS_MAX = 40;

    private static final String PREFS_NAME = "NataActionCounterPrefsFile";
    private static final String PREFS_FREE_ACTIONS_KEY = "freeNataActions";

    private static final boolean ACTION_COUNTER_DEBUG = false;

    /**
     * The count is spent after the launch check. With 1 left, the intent starts and the count
     * drops to 0. On the next call nothing starts, the decrement fails and a MenuActivity context
     * opens the rewarded dialog. The button text is refreshed on each call that gets past the
     * debug check.
     */
    public static void startActivity(Context context, Intent intent) {
        if(isActionsAllowed(context)) {
            context.startActivity(intent);
        }
        if(isSkipCounterWhileDebug()) return;
        if(!decrementFreeActions(context)) {
            if (context instanceof MenuActivity) {
                ((MenuActivity)context).openCalendarRewardedLaunchDialog();
            }
        }
        if (context instanceof MenuActivity) {
            ((MenuActivity)context).updateActionCounterButtonText();
        }
    }

    public static boolean isActionsAllowed(Context context) {
        if(isSkipCounterWhileDebug()) return true;
        int freeActions = getFreeActions(context);
        return (freeActions == FREE_ACTIONS_NO_LIMIT || freeActions > 0);
    }

    public static void setLicenseSubscribed(Context context) {
        setFreeActions(context, FREE_ACTIONS_NO_LIMIT);
    }

    /**
     * Only an unlimited count is reset to 40; a finite count already stored stays as it is.
     */
    public static void setLicenseNotSubscribed(Context context) {
        int freeActions = getFreeActions(context);
        if(freeActions == FREE_ACTIONS_NO_LIMIT) {
            setFreeActions(context, FREE_ACTIONS_MAX);
        }
    }

    private static boolean decrementFreeActions(Context context) {
        int freeActions = getFreeActions(context);

        if(freeActions == FREE_ACTIONS_NO_LIMIT) {
            return true;
        }

        if (freeActions > 0) {
            setFreeActions(context, freeActions - 1);
            return true;
        }

        return false;
    }

    public static int getFreeActions(Context context) {
        SharedPreferences setting = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A missing key reads as -1, so a fresh install counts as unlimited.
        return setting.getInt(PREFS_FREE_ACTIONS_KEY, FREE_ACTIONS_NO_LIMIT);
    }

    public static void setFreeActions(Context context, int freeActions) {
        SharedPreferences setting = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editPrefs = setting.edit();
        editPrefs.putInt(PREFS_FREE_ACTIONS_KEY, freeActions);
        editPrefs.apply();
    }

    public static boolean isUnlimitedActions(int actions) {
        return actions == FREE_ACTIONS_NO_LIMIT;
    }

    private static boolean isSkipCounterWhileDebug() {
        return ACTION_COUNTER_DEBUG;
    }
}

/*
 * Queues showcase tips for one activity screen and shows them one at a time, opening each next tip
 * only when the previous one closes, with at most two closed per run. A tip whose ID is stored as
 * true in the private preferences file is skipped, and ticking the check box stores that flag. A
 * static map shared by all managers records, per screen class name, when tips last ran and whether
 * one was closed, so after a close showTips stays quiet on that screen for a day. resetTips clears
 * the stored flags and the closed marks.
 */
package com.dordarel.nata.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

class NataShowcaseTipsManager {
    private static final String TIP_PREFERENCES_NAME = "NataTipPreferences";
    private static final String TAG = NataShowcaseTipsManager.class.getSimpleName();
    private static final int MAX_TIPS_SHOW_AT_ONCE = 2;
    // One day
    private static final long TIP_WAITING_TIME_MILLIS = 86400000L;
    /**
     * Static, so it lasts for the process and is shared by every manager; keyed by the activity's
     * simple class name, so activities with the same simple name share one entry.
     */
    private static Map<String, ScreenTipData> screenAndTipTimeHashMap = Maps.newHashMap();

    private List<NataShowcaseTip> showcaseTipList = Lists.newArrayList();
    private final SharedPreferences sharedPreferences;
    private final String screenName;

    private Iterator<NataShowcaseTip> showcaseTipIterator;
    /**
     * Counts tips closed during the current showTips run; set to 0 at the start of each run.
     */
    private int showcaseTipIndex;

    private static class ScreenTipData{
        boolean closedByUser = false;
        long lastShowTimeMillis;

        ScreenTipData(long lastShowTimeMillis) {
            this.lastShowTimeMillis = lastShowTimeMillis;
        }
     }

    NataShowcaseTipsManager(Activity activity) {
        this.sharedPreferences = activity.getSharedPreferences(TIP_PREFERENCES_NAME, Context.MODE_PRIVATE);
        this.screenName = activity.getClass().getSimpleName();
    }

    void addTip(NataShowcaseTip showcaseTip) {
        if (isIDExists(showcaseTip)) {
            // The duplicate is still added after the log line.
            Log.e(TAG, "Compile Time Error: Duplicate Tip ID: " + showcaseTip.getID());
        }
        showcaseTipList.add(showcaseTip);
    }

    private boolean isIDExists(NataShowcaseTip showcaseTip) {
        for (NataShowcaseTip existingTip : showcaseTipList) {
            if (existingTip.getID().equals(showcaseTip.getID())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Recursion walks the shared iterator: tips already shown are skipped at once, and an unshown
     * tip is opened with a callback that resumes the walk when it closes, so only one dialog is
     * open at a time.
     */
    private void showNextTip() {
        if (showcaseTipIterator.hasNext()) {
            NataShowcaseTip showcaseTip = showcaseTipIterator.next();
            if (isTipShown(showcaseTip.getID())) {
                // tip is already shown, skip on it
                showNextTip();
            } else {
                showcaseTip.showTip((tipID, doNotShowAgain) -> {
                    Log.i(TAG, showcaseTip.getID() + " - Showcase Hide.");
                    if (doNotShowAgain) {
                        // Only a ticked box stores the flag; closing without it leaves the tip
                        // eligible on later runs.
                        setTipIsShown(tipID);
                    }

                    ScreenTipData screenTipData = screenAndTipTimeHashMap.get(screenName);
                    if (screenTipData != null) {
                        // Any close marks the screen, which starts the one-day wait counted from
                        // the time stored in showTips.
                        screenTipData.closedByUser = true;
                    }

                    showcaseTipIndex++;
                    // With the limit of 2, the first close makes the index 1 and continues, the
                    // second makes it 2 and stops, even if more tips remain.
                    if (showcaseTipIndex < MAX_TIPS_SHOW_AT_ONCE) {
                        showNextTip();
                    } else {
                        Log.i(TAG, "showNextTip: Reach " + MAX_TIPS_SHOW_AT_ONCE + " Tips, Stop.");
                    }
                });
            }
        }
    }

    void showTips() {
        long currentTime = System.currentTimeMillis();

        ScreenTipData screenTipData = screenAndTipTimeHashMap.get(screenName);

        // Tips run if this screen has no record, no tip was closed since the record was made, or a
        // full day has passed since the stored time; e.g. a tip closed after a run at time T
        // refuses a call at T plus 23 hours.
        if (screenTipData == null || !screenTipData.closedByUser || (currentTime - TIP_WAITING_TIME_MILLIS >= screenTipData.lastShowTimeMillis)) {
            // Update last show time before the first tip is closed
            screenAndTipTimeHashMap.put(screenName, new ScreenTipData(currentTime));

            Log.i(TAG, "showTips");
            // A fresh iterator and counter restart the walk from the first added tip on each run.
            showcaseTipIterator = showcaseTipList.iterator();
            showcaseTipIndex = 0;
            showNextTip();
        } else {
            Log.i(TAG, "Don't Show Tips: need to wait ");
        }
    }

    private boolean isTipShown(String id) {
        // Tip IDs are used directly as preference keys, and an absent key reads as not shown.
        return sharedPreferences.getBoolean(id, false);
    }

    private void setTipIsShown(String id) {
        sharedPreferences.edit().putBoolean(id, true).apply();
    }

    /**
     * apply() writes to disk asynchronously while the in-memory preferences show the clear at
     * once; clearing closedByUser lets every screen show tips on its next showTips call without
     * waiting.
     */
    void resetTips() {
        sharedPreferences.edit().clear().apply();

        for (String screenName : screenAndTipTimeHashMap.keySet()) {
            ScreenTipData screenTipData = screenAndTipTimeHashMap.get(screenName);
            if (screenTipData != null) {
                screenTipData.closedByUser = false;
            }
        }
    }
}

/*
 * Lists the choices for when an all-day event's notification fires, pairing each stored integer
 * with a display string resource. Lookups by stored value or by shown text fall back to 09:00 on
 * the same day when nothing matches.
 */
package com.dordarel.nata.settings;

import android.content.res.Resources;

import com.dordarel.nata.R;

public enum NotificationTimeAllDayEnum {

    /**
     * Zero and negative values mean midnight and hours before it on the previous day (-1 is 23:00,
     * -5 is 19:00); positive values are the hour on the event's own day.
     */
    MIDNIGHT(0, R.string.notification_minutes_before_all_day_00_00),
    DAY_BEFORE_23_00(-1, R.string.notification_minutes_before_all_day_23_00),
    DAY_BEFORE_22_00(-2, R.string.notification_minutes_before_all_day_22_00),
    DAY_BEFORE_21_00(-3, R.string.notification_minutes_before_all_day_21_00),
    DAY_BEFORE_20_00(-4, R.string.notification_minutes_before_all_day_20_00),
    DAY_BEFORE_19_00(-5, R.string.notification_minutes_before_all_day_19_00),
    SAME_DAY_06_00(6, R.string.notification_minutes_before_all_day_06_00),
    SAME_DAY_07_00(7, R.string.notification_minutes_before_all_day_07_00),
    SAME_DAY_08_00(8, R.string.notification_minutes_before_all_day_08_00),
    SAME_DAY_09_00(9, R.string.notification_minutes_before_all_day_09_00),
    SAME_DAY_10_00(10, R.string.notification_minutes_before_all_day_10_00);

    private int val;
    private int resourceID;


    /**
     * Compares against each constant's string as resolved by res, so text saved under another
     * locale or language matches nothing; it then gets the default, as null does.
     */
    public static NotificationTimeAllDayEnum parseByDisplay(Resources res, String display) {
        if (null != display) {
            for (NotificationTimeAllDayEnum _sl : NotificationTimeAllDayEnum.values())
                if (_sl.getDisplay(res).equals(display))
                    return _sl;
        }
        return getDefault();
    }

    /**
     * An unlisted value such as 11 or -6 returns SAME_DAY_09_00 rather than failing.
     */
    public static NotificationTimeAllDayEnum parseByVal(int val) {
        for (NotificationTimeAllDayEnum _sl : NotificationTimeAllDayEnum.values())
            if (_sl.val == val)
                return _sl;
        return getDefault();
    }

    public String getDisplay(Resources res) {
        return res.getString(resourceID);
    }

    NotificationTimeAllDayEnum(int val, int resourceID) {
        this.val = val;
        this.resourceID = resourceID;
    }

    public static NotificationTimeAllDayEnum getDefault() {
        return SAME_DAY_09_00;
    }

    public int getVal() {
        return val;
    }
}

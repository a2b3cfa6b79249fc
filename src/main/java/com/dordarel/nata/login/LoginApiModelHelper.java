/*
 * Static pass-throughs that each make one platform call and return its result unchanged; the two
 * no-op methods do nothing.
 */
package com.dordarel.nata.login;

import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.LocaleList;

import com.dordarel.nata.common.NataAdPreviewActivity;

import java.util.Locale;

// Wrappers around platform APIs newer than the minimum SDK.
public final class LoginApiModelHelper {

    /**
     * NotificationChannel exists only from API 26, so callers must check the version first.
     */
    public static NotificationChannel createNotificationChannel(String channelId, CharSequence name, int level) {
        return new NotificationChannel(channelId,name,level);
    }

    public static void noOp() {
        return;
    }

    public static void noOp2() {
        return;
    }

    /**
     * The flags overload of registerReceiver exists from API 26; it returns a matching sticky
     * intent or null.
     */
    public static Intent registerReceiverCompat(NataAdPreviewActivity receiver, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int flags) {
        return receiver.registerReceiver(broadcastReceiver, intentFilter, flags);
    }

    /**
     * LocaleList exists only from API 24.
     */
    public static LocaleList createLocaleList(final Locale[] locales) {
        return new LocaleList(locales);
    }
}

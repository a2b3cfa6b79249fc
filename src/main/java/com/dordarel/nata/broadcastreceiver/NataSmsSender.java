/*
 * Single-method contract for sending an SMS, reporting the result as a NataSmsSendStatus.
 */
package com.dordarel.nata.broadcastreceiver;

import android.content.Context;

@FunctionalInterface
public interface NataSmsSender {
    NataSmsSendStatus sendSms(Context ctx, String from, String to, String text);
}

/*
 * Posts app notifications whose text, channel, intent flags, importance, visibility and category
 * come from a NotificationEnum constant. notifyUser formats the constant's text with the caller's
 * arguments and wraps the given intent in a PendingIntent. On API 26 and up it creates the
 * constant's channel when missing, then posts. Constants with a fixed id replace their earlier
 * notification; APPOINTMENT_NOTIFICATION has id -1, so each call takes a fresh id from a static
 * counter and several can show at once.
 */
package com.dordarel.nata.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import com.dordarel.nata.R;

public class NataNotification
{
    /**
     * Each constant holds the notification id, the message and channel-name string resources and
     * the channel id; the four-argument constructor fills in defaults for every constant but
     * APPOINTMENT_NOTIFICATION.
     */
    public enum NotificationEnum
    {
        BACKUP(2000, R.string.notification_backup_successful_text, "backup_successful", R.string.notification_backup_successful_channel_name),
        MULTI_CLIENT_SMS_MESSAGE(1972, R.string.notification_sms_messages_sent_text, "multi_client_sms_message", R.string.notification_sms_messages_sent_channel_name),
        APPOINTMENT_REMINDER_SENT(1979, R.string.notification_appointment_reminder_sent_text, "appointment_reminder_sent", R.string.notification_appointment_reminder_sent_channel_name),
        APPOINTMENT_REMINDER_NEED_TO_SEND(2002, R.string.notification_appointment_reminder_need_to_send_text, "appointment_reminder_need_to_send", R.string.notification_appointment_reminder_need_to_send_text),
        BIRTHDAY_GREETINGS_NEED_TO_SEND(2005, R.string.manual_messages_sender_birthday_greetings_title, "birthday_greetings_need_to_send", R.string.manual_messages_sender_birthday_greetings_title),
        SYNC_GOOGLE_CALENDAR(2012, R.string.notification_sync_with_google_calendar_text, "sync_with_google_calendar", R.string.notification_sync_with_google_calendar_channel_name),

        APPOINTMENT_NOTIFICATION(-1, R.string.notification_appointment_text, "appointment_notification", R.string.notification_appointment_channel_name,
                                    Intent.FLAG_ACTIVITY_NEW_TASK, NotificationManager.IMPORTANCE_HIGH, Notification.VISIBILITY_PUBLIC,
                                    Notification.VISIBILITY_PUBLIC, Notification.CATEGORY_ALARM);

        int id;
        int textResId;
        String channelId;
        int channelNameResId;
        int flags;
        int channelImportance;
        int channelLockScreenVisibility;
        int visibility;
        String category;

        /**
         * Defaults: fixed intent flags, default channel importance, private lock-screen visibility
         * on the channel, -1 as notification visibility and the message category.
         */
        NotificationEnum(int id, int textResId, String channelId, int channelNameResId)
        {
            this(id, textResId, channelId, channelNameResId, 268468224, NotificationManager.IMPORTANCE_DEFAULT, Notification.VISIBILITY_PRIVATE, -1, Notification.CATEGORY_MESSAGE);
        }

        NotificationEnum(int id, int textResId, String channelId, int channelNameResId, int flags, int channelImportance, int channelLockScreenVisibility, int visibility, String category)
        {
            this.id = id;
            this.textResId = textResId;
            this.channelId = channelId;
            this.channelNameResId = channelNameResId;
            this.flags = flags;
            this.channelImportance = channelImportance;
            this.channelLockScreenVisibility = channelLockScreenVisibility;
            this.visibility = visibility;
            this.category = category;
        }
    }

    /**
     * Kept only in memory, so it restarts at 1979 whenever the process starts. Notifications using
     * it carry the channel id as tag, so they don't clash with the untagged notification whose id
     * is 1979.
     */
    private static int nextId = 1979;
    private static final int MULTIPLE_IDS = -1;

    private static final String TAG = NataNotification.class.getSimpleName();

    public static void notifyUser(Context context, NotificationEnum notificationId, Class<?> activityClass, Object... args)
    {
        // An explicit intent for activityClass, built on the application context, then handled
        // like a caller-supplied intent.
        Intent showIntent = new Intent(context.getApplicationContext(), activityClass);
        notifyUser(context, notificationId, showIntent, args);
    }

    public static void notifyUser(Context context, NotificationEnum notificationId, Intent showIntent, Object... args)
    {
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null)
        {
            Log.e(TAG, "notificationManager is NULL !!!");
            return;
        }

        String title = context.getString(R.string.app_name);
        // The args fill the format placeholders of the text resource.
        String message = context.getString(notificationId.textResId, args);
        String channelName = context.getString(notificationId.channelNameResId);

        // Build pending intent
        showIntent.setFlags(notificationId.flags);
        // The current time as request code makes it unlikely that two PendingIntents share one, so
        // FLAG_UPDATE_CURRENT won't overwrite the intent behind an earlier notification. Masking
        // with 0x0FFFFFFF keeps the low 28 bits, a non-negative value from 0 to 268435455.
        int requestID = (int) System.currentTimeMillis();
        requestID &= 0x0FFFFFFF;

        PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), requestID, showIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel(notificationId.channelId);
            // An existing channel is reused untouched, so changing importance or lock-screen
            // visibility in the enum has no effect on a channel already created on the device.
            if (notificationChannel == null)
            {
                int importance = notificationId.channelImportance;
                notificationChannel = new NotificationChannel(notificationId.channelId, channelName, importance);
                notificationChannel.enableLights(false);
                notificationChannel.enableVibration(false);
                notificationChannel.setLockscreenVisibility(notificationId.channelLockScreenVisibility);

                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        Notification.Builder builder = new Notification.Builder(context);
        builder.setColor(context.getResources().getColor(R.color.red_solid_border));
        builder.setCategory(notificationId.category);
        builder.setVisibility(notificationId.visibility);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            builder.setChannelId(notificationId.channelId);
        }

        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);

        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setSmallIcon(R.drawable.ic_nata_notification);
        builder.setLargeIcon(icon);
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
        builder.setShowWhen(true);

        // Only APPOINTMENT_NOTIFICATION uses the alarm category, so only it plays the default
        // sound.
        if (notificationId.category.equals(Notification.CATEGORY_ALARM))
        {
            builder.setDefaults(Notification.DEFAULT_SOUND);
        }

        int idToUse;
        if (notificationId.id == MULTIPLE_IDS)
        {
            idToUse = NataNotification.nextId;
            NataNotification.nextId++;
        }
        else
        {
            idToUse = notificationId.id;
        }

        // The tag is set only for counter ids; the notification manager treats tag and id together
        // as the key.
        notificationManager.notify(notificationId.id == MULTIPLE_IDS ? notificationId.channelId : null, idToUse, builder.build());
    }

}

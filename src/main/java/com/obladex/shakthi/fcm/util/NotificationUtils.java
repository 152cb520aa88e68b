/*
 * Builds and posts the push-message notification and clears the app's notifications.
 * showNotificationMessage makes sure the "push_messages" channel exists on Android 8 and later. It
 * wraps a MainActivity launch in an immutable PendingIntent and posts under one fixed id, so each
 * new message replaces the previous one rather than stacking.
 */
package com.obladex.shakthi.fcm.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.obladex.shakthi.MainActivity;
import com.obladex.shakthi.R;

/**
 * Push messages as system notifications; a tap opens MainActivity.
 */
public class NotificationUtils {

    public static final String CHANNEL_ID = "push_messages";
    /**
     * Differs from RadioService.NOTIFICATION_ID, so a push message never replaces the player
     * notification.
     */
    public static final int NOTIFICATION_ID = 100;

    public static void showNotificationMessage(Context context, String message) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists keeps the existing channel and only
            // updates its name, so running this on every message is harmless.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK is needed because the context may be an application context, as
        // MessagingService passes; CLEAR_TOP with SINGLE_TOP reuses a MainActivity already on top
        // rather than stacking another.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes it each
        // time; FLAG_IMMUTABLE is required when targeting Android 12 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // BigTextStyle lets a long message expand beyond the single line of content text.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    // Removes every notification the app shows (MainActivity calls it on resume).
    public static void clearNotifications(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }
}

/*
 * Handles two Firebase Cloud Messaging callbacks and passes results to screens only through
 * LocalBroadcastManager, which reaches receivers inside this app. onNewToken saves the token
 * before announcing it. onMessageReceived picks the message text from data or notification
 * payload, then both broadcasts it and posts a system notification through NotificationUtils.
 */
package com.obladex.shakthi.fcm;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.obladex.shakthi.fcm.util.NotificationUtils;

/**
 * Firebase messaging: a new token is stored for MainActivity.FCMRegistration ("Sirasa_FM" /
 * "regId") and announced as "registrationComplete"; a message is broadcast as "pushNotification"
 * (extra "message") and shown as a notification.
 */
public class MessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.i("FCM", "New token: " + token);
        SharedPreferences pref = getApplicationContext().getSharedPreferences("Sirasa_FM", MODE_PRIVATE);
        // apply runs before the broadcast, so a receiver that reads the preference already sees
        // the new token in memory.
        pref.edit().putString("regId", token).apply();

        Intent registrationComplete = new Intent("registrationComplete");
        registrationComplete.putExtra("token", token);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The data payload's "message" key wins and the notification body is the fallback; data
        // {"message":"Hi"} with body "Hello" gives "Hi".
        String message = remoteMessage.getData().get("message");
        if (message == null && remoteMessage.getNotification() != null) {
            message = remoteMessage.getNotification().getBody();
        }
        // Nothing is broadcast or shown when neither source carries text.
        if (message == null) {
            return;
        }
        Log.i("FCM", "Message: " + message);

        Intent pushNotification = new Intent("pushNotification");
        pushNotification.putExtra("message", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification);

        // Posted even when an open screen received the broadcast, so the message also appears in
        // the status bar.
        NotificationUtils.showNotificationMessage(getApplicationContext(), message);
    }
}

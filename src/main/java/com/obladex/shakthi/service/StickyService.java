package com.obladex.shakthi.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationManagerCompat;

import com.obladex.shakthi.player.RadioManager;
import com.obladex.shakthi.player.RadioService;

/** Started by MainActivity; when the task is swiped away it stops the stream and its notification. */
public class StickyService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        RadioManager.with(this).stop();
        NotificationManagerCompat.from(this).cancel(RadioService.NOTIFICATION_ID);
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }
}

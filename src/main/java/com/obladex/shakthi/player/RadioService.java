/*
 * Bound service around one MediaPlayer. play resets it and prepares the URL asynchronously,
 * onPrepared starts it, and pause, stop, completion and errors pause or reset it. Every status
 * change goes through setStatus, which records it. setStatus shows the foreground notification
 * only for PLAYING, removes it for any other status, then posts the status on the default
 * EventBus. The preparing flag covers the gap between prepareAsync and onPrepared, while status
 * still holds the previous value.
 */
package com.obladex.shakthi.player;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.ServiceCompat;

import com.obladex.shakthi.R;
import com.obladex.shakthi.SplashActivity;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;

/**
 * Plays the stream with a MediaPlayer and posts every status change on EventBus as a String.
 * While playing it is in the foreground with notification NOTIFICATION_ID.
 */
public class RadioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Subscribers compare the posted String with these values.
     */
    public static final String IDLE = "PlaybackStatus_IDLE";
    public static final String PLAYING = "PlaybackStatus_PLAYING";
    public static final String PAUSED = "PlaybackStatus_PAUSED";
    public static final String STOPPED = "PlaybackStatus_STOPPED";
    public static final String ERROR = "PlaybackStatus_ERROR";
    /**
     * Differs from NotificationUtils' id 100, so the player notification and push messages never
     * replace each other.
     */
    public static final int NOTIFICATION_ID = 1000002;
    private static final String CHANNEL_ID = "radio_player";

    /**
     * Returned from onBind so RadioManager, in the same process, can call this service's methods
     * directly.
     */
    public class RadioBinder extends Binder {
        public RadioService getService() {
            return RadioService.this;
        }
    }

    private final IBinder binder = new RadioBinder();
    private MediaPlayer player;
    private String status;
    /**
     * True from prepareAsync until onPrepared, pause, stop or onError; isPlaying counts it, so a
     * tap during loading pauses rather than restarting.
     */
    private boolean preparing;

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Posting IDLE on creation also removes any leftover player notification.
        setStatus(IDLE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public boolean isPlaying() {
        return preparing || PLAYING.equals(status);
    }

    public String getStatus() {
        return status;
    }

    public void play(String url) {
        try {
            // reset comes first because setDataSource is only allowed in the idle state, and the
            // player may still hold an earlier stream.
            player.reset();
            player.setDataSource(url);
            preparing = true;
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A setup failure takes the same path as a player error and ends with status STOPPED.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    public void pause() {
        // A stream still preparing cannot be paused, so it is reset and the next play starts it
        // again.
        if (preparing) {
            preparing = false;
            player.reset();
        } else if (PLAYING.equals(status)) {
            player.pause();
        }
        // PAUSED is posted even when nothing was playing.
        setStatus(PAUSED);
    }

    public void stop() {
        preparing = false;
        // reset rather than MediaPlayer.stop, so the next play can set a new source at once.
        player.reset();
        setStatus(STOPPED);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        preparing = false;
        // start runs before PLAYING is posted, so subscribers see PLAYING only once playback has
        // been started.
        mp.start();
        setStatus(PLAYING);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The player is left as is and the next play resets it.
        setStatus(STOPPED);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        preparing = false;
        // reset returns the player to idle so the next play can set a new source.
        mp.reset();
        // Subscribers receive ERROR and then STOPPED immediately after.
        setStatus(ERROR);
        // the player has been reset: the screens show the stream as stopped
        setStatus(STOPPED);
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    @Override
    public void onDestroy() {
        preparing = false;
        // release frees the native player, so nothing may use player after this.
        player.release();
        hideNotification();
        super.onDestroy();
    }

    private void setStatus(String newStatus) {
        status = newStatus;
        if (PLAYING.equals(newStatus)) {
            // Each PLAYING post calls startForeground again with the same id, which updates the
            // one notification rather than adding another.
            showNotification();
        } else {
            hideNotification();
        }
        // Posted after the notification change, so a subscriber reacting to the status sees the
        // notification already matching it.
        EventBus.getDefault().post(newStatus);
    }

    private void showNotification() {
        NotificationManagerCompat manager = NotificationManagerCompat.from(this);
        // Creating an existing channel again keeps it, so running this on every PLAYING is
        // harmless.
        manager.createNotificationChannel(new NotificationChannelCompat.Builder(CHANNEL_ID,
                NotificationManagerCompat.IMPORTANCE_LOW).setName(getString(R.string.player_channel_name)).build());
        // A launcher-style intent with NEW_TASK brings an existing app task forward, as the
        // launcher icon would, instead of starting a second one.
        Intent launch = new Intent(this, SplashActivity.class).setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent content = PendingIntent.getActivity(this, 0, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // setOngoing keeps the user from swiping the notification away while the stream plays.
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.player_status_playing))
                .setContentIntent(content)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
        try {
            // As a foreground service it keeps running while the app is in the background.
            startForeground(NOTIFICATION_ID, notification);
        } catch (RuntimeException e) {
            // Foreground start refused (app in background, no service type): a plain notification.
            manager.notify(NOTIFICATION_ID, notification);
        }
    }

    private void hideNotification() {
        // Both steps are needed: stopForeground removes the notification when the service was
        // foreground, and cancel removes the plain one posted when the foreground start was
        // refused.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID);
    }
}

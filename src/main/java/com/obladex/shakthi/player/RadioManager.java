/*
 * Singleton that binds RadioService through the application context and forwards play, pause and
 * stop to it. Binding is asynchronous: until onServiceConnected runs, a requested URL waits in
 * pendingUrl and isPlaying reports it as playing. The connection callback then plays it. Callers
 * bind before use and unbind when done, and unbind also drops the service and any pending URL.
 */
package com.obladex.shakthi.player;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * The app's one handle on RadioService: binds it and toggles the stream. A URL asked for before the
 * service is connected is kept and played on connection.
 */
public class RadioManager {

    private static RadioManager instance;

    private final Context context;
    /**
     * Null before connection, after unbind and after a disconnect; every forward checks it.
     */
    private RadioService service;
    private boolean bound;
    private String pendingUrl;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // A binder of another type leaves service null and plays nothing.
            if (!(binder instanceof RadioService.RadioBinder)) {
                return;
            }
            service = ((RadioService.RadioBinder) binder).getService();
            if (pendingUrl != null) {
                // Cleared before play, so a later connection does not replay it.
                String url = pendingUrl;
                pendingUrl = null;
                service.play(url);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    private RadioManager(Context context) {
        this.context = context;
    }

    public static synchronized RadioManager with(Context context) {
        // The application context keeps the binding independent of any activity, so callers share
        // one instance; it is replaced only when a different application object arrives.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new RadioManager(app);
        }
        return instance;
    }

    public void bind() {
        if (!bound) {
            // bound records whether bindService succeeded, so after a failed bind the next call
            // tries again.
            bound = context.bindService(new Intent(context, RadioService.class), connection, Context.BIND_AUTO_CREATE);
        }
    }

    public void unbind() {
        if (bound) {
            context.unbindService(connection);
            bound = false;
        }
        service = null;
        pendingUrl = null;
    }

    /** Pauses the stream when it plays (or is being prepared), otherwise plays url. */
    public void playOrPause(String url) {
        if (service == null) {
            // Before connection each call toggles the pending request: the first stores url and a
            // second drops it, so two taps before connecting leave nothing to play.
            pendingUrl = pendingUrl == null ? url : null;
        } else if (service.isPlaying()) {
            service.pause();
        } else {
            service.play(url);
        }
    }

    public boolean isPlaying() {
        // Before connection a pending URL counts as playing.
        return service != null ? service.isPlaying() : pendingUrl != null;
    }

    public void stop() {
        // Clearing the pending URL means a stop before connection cancels the queued play.
        pendingUrl = null;
        if (service != null) {
            service.stop();
        }
    }
}

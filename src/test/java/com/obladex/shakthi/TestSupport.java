package com.obladex.shakthi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.android.volley.RequestQueue.RequestEvent;
import com.obladex.shakthi.player.RadioService;
import com.squareup.picasso.PicassoProvider;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stationserver.StationServer;

/** What every test needs: the station server, and what Android itself would do for the app. */
public final class TestSupport {

    public static final String STREAM = "http://127.0.0.1:18080/stream/live.mp3";
    private static AtomicInteger unanswered; // this test's web calls not yet delivered

    private TestSupport() {
    }

    public static StationServer server() {
        return StationServer.start(18080);
    }

    /**
     * Starts the server, Picasso's provider, the stream's media info, and hands RadioService's
     * binder to bindService (Robolectric binds no real service). The service is created when the
     * returned controller's create() runs, as Android would on the first bind.
     */
    public static ServiceController<RadioService> prepareApp() {
        server();
        forgetEarlierTestsSubscribers();
        Robolectric.setupContentProvider(PicassoProvider.class);
        AtomicInteger calls = unanswered = new AtomicInteger();
        Controller.getInstance().getRequestQueue().addRequestEventListener((r, e) ->
                calls.addAndGet(e == RequestEvent.REQUEST_QUEUED ? 1 : e == RequestEvent.REQUEST_FINISHED ? -1 : 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<RadioService> player = Robolectric.buildService(RadioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RadioService.class), player.get().onBind(null));
        return player;
    }

    /** Robolectric keeps earlier tests' activities registered on the one EventBus: start a new one. */
    private static void forgetEarlierTestsSubscribers() {
        try {
            java.lang.reflect.Field field = EventBus.class.getDeclaredField("defaultInstance");
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void idleMainUntil(BooleanSupplier cond, long timeoutMs) throws InterruptedException {
        long deadline = System.nanoTime() + timeoutMs * 1_000_000L;
        while (!cond.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                throw new AssertionError("timed out after " + timeoutMs + " ms");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** Idles the main looper until every web call made so far has been answered on it. */
    public static void idleUntilAnswered() throws InterruptedException {
        idleMainUntil(() -> unanswered.get() == 0, 10_000);
    }

    /** Detaches and attaches the screen's fragment, as a return from the back stack makes its view again. */
    public static void remakeScreenView(FragmentActivity a) throws InterruptedException {
        FragmentManager fm = a.getSupportFragmentManager();
        Fragment screen = fm.findFragmentById(R.id.content_sub);
        fm.beginTransaction().detach(screen).commitNow();
        fm.beginTransaction().attach(screen).commitNow();
        idleUntilAnswered();
    }

    /** Leaves the screen for About before the replies to its requests arrive, then lets them arrive. */
    public static void leaveBeforeReplies(MainActivity main) throws InterruptedException {
        main.getSupportFragmentManager().executePendingTransactions(); // the screen has asked the server
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.nav_about));
        main.getSupportFragmentManager().executePendingTransactions();
        idleUntilAnswered();
    }

    /** The logged-in state the sign-in screens leave (seed user 1 of the station server). */
    public static void logIn() {
        Application app = RuntimeEnvironment.getApplication();
        Controller.putPrefVal(R.string.pref_is_user_logged, "1", app);
        Controller.putPrefVal(R.string.pref_user_id, "1", app);
        Controller.putPrefVal(R.string.pref_user_nickname, "Listener", app);
        Controller.putPrefVal(R.string.pref_channel_id, "1", app);
    }
}

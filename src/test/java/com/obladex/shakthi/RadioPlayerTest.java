/*
 * Robolectric tests of stream playback driven through MainActivity and RadioService. Setup
 * registers fake media info for a local URL, stores that URL as the medium-quality stream
 * preference and builds MainActivity; each test then creates the service through the controller
 * from TestSupport.prepareApp. assertPlaying waits on the main looper until the static
 * MainActivity.isStreamPlaying flag and the service status agree, then checks that both
 * play-button images show the matching icon. The inputs exercised are home-button clicks,
 * phone-state broadcasts, a failing data source and task removal.
 */
package com.obladex.shakthi;

import static com.obladex.shakthi.TestSupport.idleMainUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.telephony.TelephonyManager;
import android.widget.ImageView;

import com.obladex.shakthi.player.RadioService;
import com.obladex.shakthi.service.StickyService;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RadioPlayerTest {
    static final String URL = "http://127.0.0.1:18080/stream/medium.mp3";
    ServiceController<RadioService> player;
    MainActivity main;

    @Before
    public void start() {
        // isStreamPlaying is static, so a value left by an earlier test in the same JVM would
        // otherwise carry into this one.
        MainActivity.isStreamPlaying = false; // a new process
        player = TestSupport.prepareApp();
        // MediaInfo takes the duration (3,600,000 ms, one hour) and a preparation delay of 0, so
        // the shadow player prepares this URL at once.
        ShadowMediaPlayer.addMediaInfo(toDataSource(URL), new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        // Stored before MainActivity is built, so the service later plays this URL rather than
        // TestSupport.STREAM, which the data-source check below relies on.
        Controller.putPrefVal(R.string.pref_channel_streamingUrlMedium, URL, RuntimeEnvironment.getApplication());
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    String status() {
        return player.get().getStatus();
    }

    void assertPlaying(boolean playing) throws Exception {
        String expected = playing ? RadioService.PLAYING : RadioService.PAUSED;
        // Both conditions are polled together because the activity flag and the service status are
        // updated separately; the 5 s timeout turns a stuck state into an AssertionError.
        idleMainUntil(() -> MainActivity.isStreamPlaying == playing && expected.equals(status()), 5_000);
        assertIcons(playing ? R.mipmap.ic_pause : R.mipmap.ic_play);
    }

    void assertIcons(int icon) {
        // getCreatedFromResId is the resource id the drawable was inflated from, so the mipmap id
        // is compared directly.
        assertEquals(icon, shadowOf(((ImageView) main.findViewById(R.id.imgMpPlay)).getDrawable()).getCreatedFromResId());
        assertEquals(icon, shadowOf(((ImageView) main.findViewById(R.id.imgSmallPlay)).getDrawable()).getCreatedFromResId());
    }

    void call(String state) {
        // Idling once after the broadcast lets the receivers run before the caller asserts
        // anything.
        main.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void autoStartsOnFirstIdleThenHomeButtonPausesAndPlays() throws Exception {
        player.create();
        assertPlaying(true);
        // The service's private "player" field is read by reflection to confirm it was given the
        // stored URL.
        MediaPlayer mp = ReflectionHelpers.getField(player.get(), "player");
        assertEquals(toDataSource(URL), shadowOf(mp).getDataSource());
        main.findViewById(R.id.layoutPlay).performClick();
        assertPlaying(false);
        main.findViewById(R.id.layoutPlay).performClick();
        assertPlaying(true);
    }

    @Test
    public void playerErrorIsPostedAndNothingPlays() throws Exception {
        // With an exception registered for this data source, the shadow player fails when the
        // service sets it.
        ShadowMediaPlayer.addException(toDataSource(URL), new IOException("unreachable"));
        player.create();
        idleMainUntil(() -> RadioService.STOPPED.equals(status()), 5_000);
        assertTrue("ERROR reached MainActivity", ReflectionHelpers.getField(main, "playerError"));
        assertFalse(MainActivity.isStreamPlaying);
        assertIcons(R.mipmap.ic_play);
    }

    @Test
    public void callPausesStreamAndResumesItAfter() throws Exception {
        player.create();
        assertPlaying(true);
        call(TelephonyManager.EXTRA_STATE_RINGING);
        assertPlaying(false);
        call(TelephonyManager.EXTRA_STATE_IDLE);
        assertPlaying(true);
        // The user pauses first, so the ringing and idle broadcasts that follow must leave the
        // stream paused.
        main.findViewById(R.id.layoutPlay).performClick();
        call(TelephonyManager.EXTRA_STATE_RINGING);
        call(TelephonyManager.EXTRA_STATE_IDLE);
        assertPlaying(false);
    }

    @Test
    public void taskRemovalStopsPlaybackAndNotification() throws Exception {
        player.create();
        assertPlaying(true);
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(RadioService.NOTIFICATION_ID));
        // MainActivity has started StickyService; the recorded intent is reused to build that
        // service.
        Intent sticky = shadowOf(main).getNextStartedService();
        assertEquals(StickyService.class.getName(), sticky.getComponent().getClassName());
        // startCommand gets flags 0 and start id 1.
        StickyService service = Robolectric.buildService(StickyService.class, sticky).create().startCommand(0, 1).get();
        // Simulates the app being removed from recents; playback, the flag and the notification
        // must all be cleared, and the service must have stopped itself.
        service.onTaskRemoved(sticky);
        assertEquals(RadioService.STOPPED, status());
        assertFalse(MainActivity.isStreamPlaying);
        assertNull(shadowOf(nm).getNotification(RadioService.NOTIFICATION_ID));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}

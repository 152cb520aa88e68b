/*
 * Robolectric tests that drive MainActivity through its drawer, small player, header button, exit
 * dialog, push messaging and video screen. start builds and resumes the activity and idles the
 * main looper. tap opens the drawer, clicks the laid-out row for a menu id and waits for server
 * replies. tearDown resets the static server clock and takes down the activity unless a test
 * already did. Several tests use the RadioService controller from TestSupport.prepareApp to start
 * playback.
 */
package com.obladex.shakthi;

import static com.obladex.shakthi.TestSupport.idleMainUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.internal.NavigationMenuItemView;
import com.google.firebase.messaging.RemoteMessage;
import com.obladex.shakthi.fcm.MessagingService;
import com.obladex.shakthi.fragments.*;
import com.obladex.shakthi.player.RadioService;

import java.security.Permission;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stationserver.StationServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp") // every drawer row on screen
public class MainActivityTest {

    /**
     * The application context, used for preferences, strings and system services.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Not created by setUp; tests that need the stream call create on it.
     */
    private ServiceController<RadioService> player;
    private ActivityController<MainActivity> c;
    private MainActivity m;

    @Before
    public void setUp() {
        // A static flag, reset so no test starts with the value an earlier one left.
        MainActivity.isStreamPlaying = false;
        player = TestSupport.prepareApp();
    }

    @After
    public void tearDown() {
        StationServer.clock = Clock.systemDefaultZone();
        // A test that destroys the activity itself sets c to null so this does not run twice.
        if (c != null) c.pause().stop().destroy();
    }

    private void start() {
        c = Robolectric.buildActivity(MainActivity.class).setup();
        m = c.get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MenuItem item(int id) {
        // Reads menu state, such as checked and visible, rather than the row views.
        return m.navigationView.getMenu().findItem(id);
    }

    // the user opens the drawer and taps the row of item id
    private void tap(int id) throws InterruptedException {
        m.drawer.openDrawer(GravityCompat.START, false);
        idle();
        // The NavigationView's first child is the RecyclerView that holds its menu rows.
        RecyclerView rows = (RecyclerView) m.navigationView.getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // Only item rows are NavigationMenuItemView; header and separator rows are skipped by
            // the instanceof check.
            if (row instanceof NavigationMenuItemView && ((NavigationMenuItemView) row).getItemData().getItemId() == id) {
                row.performClick();
                idle();
                TestSupport.idleUntilAnswered(); // the screen has what it loads
                return;
            }
        }
        // Reached when the row is not laid out.
        fail("no drawer row " + id);
    }

    private Fragment screen() {
        // Screens are placed in content_sub, so this is the screen shown now.
        return m.getSupportFragmentManager().findFragmentById(R.id.content_sub);
    }

    @Test
    public void drawerShowsEachScreenAndKeepsItCheckedInSinhala() throws Exception {
        // Language id "1" makes the drawer use the si_ titles checked below.
        Controller.putPrefVal(R.string.pref_lang_id, "1", app);
        start();
        assertEquals(app.getString(R.string.si_nav_news), item(R.id.nav_news).getTitle().toString());
        assertEquals(app.getString(R.string.si_nav_exit), item(R.id.nav_exit).getTitle().toString());
        int[] ids = {R.id.nav_top_stories, R.id.nav_news, R.id.nav_promotions, R.id.nav_program_lineup,
                R.id.nav_request_song, R.id.nav_about, R.id.nav_onair};
        Class<?>[] screens = {TopStoriesFragment.class, NewsFragment.class, PromoListFragment.class,
                ProgramLineupFragment.class, SongRequestFragment.class, AboutFragment.class, PlayerFragment.class};
        for (int i = 0; i < ids.length; i++) {
            tap(ids[i]);
            assertEquals(screens[i], screen().getClass());
            // The checked item must survive the activity being paused and resumed.
            c.pause().resume(); // another activity came in front and left
            assertTrue(item(ids[i]).isChecked());
        }
        tap(R.id.nav_about);
        tap(R.id.nav_setting);
        // Settings opens another activity rather than a screen, so after returning, the last
        // screen, About, must still be checked.
        assertEquals(SettingActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
        c.pause().resume();
        assertTrue(item(R.id.nav_about).isChecked());
    }

    @Test
    public void smallPlayerShowsSongAndRefreshesItself() throws Exception {
        // Rounds the current time down to the start of a playlist cycle in seconds: 5,000,000 ms
        // gives 2 whole 1823 s cycles, so 3646 s.
        long cycle = System.currentTimeMillis() / 1_823_000 * 1_823; // the playlist's cycle is 1823 s
        // With the clock at the cycle start, the server reports the playlist's first song.
        StationServer.clock = Clock.fixed(Instant.ofEpochSecond(cycle), ZoneId.systemDefault());
        start();
        player.create();
        idleMainUntil(() -> MainActivity.isStreamPlaying, 10_000);
        long at = System.currentTimeMillis() + 2_000;
        // Idles for about 2 seconds so the first now-playing request is answered.
        idleMainUntil(() -> System.currentTimeMillis() > at, 5_000);
        tap(R.id.nav_news);
        assertEquals(View.VISIBLE, m.layoutSmallPlayer.getVisibility());
        idleMainUntil(() -> m.txtOnAir.getText().toString().equals("Sanda Eliya Harsha Dias Nadee Silva  Moonlit Roads "), 10_000);
        // Moving the server clock 214 s into the cycle changes the song; the 35 s limit leaves
        // time for the activity's poll to run again.
        StationServer.clock = Clock.fixed(Instant.ofEpochSecond(cycle + 214), ZoneId.systemDefault());
        idleMainUntil(() -> m.txtOnAir.getText().toString()
                .equals("Mal Pipila Dilki Fernando Roshan Jay  Spring Songs Mal Pipila"), 35_000);
    }

    @Test
    public void nowPlayingPollIsOneTimerThatEndsWithTheScreen() throws Exception {
        start();
        player.create();
        idleMainUntil(() -> MainActivity.isStreamPlaying, 10_000);
        tap(R.id.nav_news);
        Timer first = m.timer;
        // Tapping Promotions loads data again, which must cancel the first Timer before creating
        // the second.
        tap(R.id.nav_promotions); // loadData(0) again
        // A cancelled java.util.Timer throws IllegalStateException on schedule, so this proves the
        // first timer was cancelled.
        assertThrows(IllegalStateException.class, () -> first.schedule(new TimerTask() { public void run() {} }, 60_000));
        Timer second = m.timer;
        c.pause().stop().destroy();
        // Already destroyed, so tearDown must skip it.
        c = null;
        assertThrows(IllegalStateException.class, () -> second.schedule(new TimerTask() { public void run() {} }, 60_000));
    }

    @Test
    public void signOutFromHeaderButton() {
        TestSupport.logIn();
        start();
        m.drawer.openDrawer(GravityCompat.START, false);
        idle();
        assertEquals("Listener", m.txtUsername.getText().toString());
        // While logged in, the header button signs out.
        m.btnLogin.performClick();
        m.drawer.closeDrawer(GravityCompat.START, false);
        idle();
        assertEquals("0", Controller.getPrefVal(R.string.pref_is_user_logged, app, null));
        assertEquals(app.getString(R.string.str_unregistered), m.txtUsername.getText().toString());
        assertEquals(app.getString(R.string.lbl_login), m.btnLogin.getText().toString());
        m.drawer.openDrawer(GravityCompat.START, false);
        assertFalse(item(R.id.nav_profile).isVisible());
        // The same button now opens the login dialog.
        m.btnLogin.performClick(); // logged out now: the login dialog
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void exitNoKeepsScreenYesClosesAll() throws Exception {
        start();
        tap(R.id.nav_news);
        tap(R.id.nav_exit);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(item(R.id.nav_news).isChecked());
        // The menu item at index 9 must not stay checked after the exit dialog is refused.
        assertFalse(m.navigationView.getMenu().getItem(9).isChecked());
        tap(R.id.nav_exit);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Turns System.exit into a SecurityException so the test JVM survives. The empty
        // checkPermission allows every other action, including removing the manager in finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // Idling runs the exit that the positive button posted; reaching fail means
            // System.exit was never called.
            idle();
            fail("no System.exit");
        } catch (SecurityException e) {
            // The activity must already be finishing when exit is called.
            assertTrue(m.isFinishing());
        } finally {
            // Removed in every case so later tests run without the manager.
            System.setSecurityManager(null);
        }
    }

    @Test
    public void pushTokenReachesServerAndMessageIsShown() throws Exception {
        start();
        MessagingService s = Robolectric.buildService(MessagingService.class).create().get();
        // A token unique to this run, so containsKey proves this registration reached the server.
        String token = "tok-" + System.nanoTime();
        s.onNewToken(token);
        idleMainUntil(() -> TestSupport.server().fcmDevices.containsKey(token), 10_000);
        // The registration must carry OsType "1".
        assertEquals("1", TestSupport.server().fcmDevices.get(token).get("OsType"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        s.onMessageReceived(new RemoteMessage.Builder("x@fcm.googleapis.com").build()); // no text: nothing shown
        idle();
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        s.onMessageReceived(new RemoteMessage.Builder("x@fcm.googleapis.com").addData("message", "Concert tonight").build());
        idle();
        // A message with text produces both a toast and a notification with that text.
        assertEquals("Concert tonight", ShadowToast.getTextOfLatestToast());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Concert tonight", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void videoIsHomeWhenOnAndTheSmallPlayerOpensIt() throws Exception {
        String url = app.getString(R.string.w_video_url);
        // With the video preference set to "1", the home screen must be the video fragment.
        Controller.putPrefVal(R.string.pref_is_video_on, "1", app);
        start();
        assertTrue(screen() instanceof YoutubePlayerFragment);
        assertEquals(url, shadowOf((WebView) m.findViewById(R.id.webViewVideo)).getLastLoadedUrl());
        tap(R.id.nav_news);
        // The small player's video image starts YoutubePlayerActivity; building it from the
        // captured intent checks that it loads the same URL.
        m.imgVideo.performClick();
        Intent i = shadowOf(m).getNextStartedActivity();
        assertEquals(YoutubePlayerActivity.class.getName(), i.getComponent().getClassName());
        YoutubePlayerActivity y = Robolectric.buildActivity(YoutubePlayerActivity.class, i).setup().get();
        idle();
        assertEquals(url, shadowOf((WebView) y.findViewById(R.id.webViewVideo)).getLastLoadedUrl());
    }
}

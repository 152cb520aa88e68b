/*
 * Robolectric tests of the home PlayerFragment inside MainActivity, with the server clock fixed at
 * NOW so a known song and program are on air. They cover the on-air display and its own refresh,
 * the next and previous arrows, the pager cards and their follow toggles, the login prompt, the
 * refresh timer across stop and restart, replies that arrive after leaving home, the top-stories
 * ticker, notifications, the call, SMS, WhatsApp, share and Facebook actions, and the artist
 * popup. setUp seeds channel prefs and pins the clock. tearDown restores the clock captured when
 * the test object was created and ends the activity. A few tests move the clock or change prefs
 * partway through to steer what the next server reply holds.
 */
package com.obladex.shakthi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.obladex.shakthi.fragments.AboutFragment;
import com.obladex.shakthi.fragments.PlayerFragment;
import com.obladex.shakthi.model.ArtistModel;
import com.obladex.shakthi.model.NotificationModel;

import java.lang.reflect.Field;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stationserver.StationServer;

@RunWith(RobolectricTestRunner.class)
public class PlayerFragmentTest {
    // Monday 15:30 UTC: "Hitha Hadana" (70 s left) in Afternoon Groove; up next Evening Rush, later Night Lounge
    static final Instant NOW = Instant.parse("2024-01-01T15:30:00Z");
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test object is created, before setUp replaces the clock; JUnit makes a new
     * object per test, so this is the clock that was in effect before this test ran.
     */
    final Clock wall = StationServer.clock;
    StationServer server;
    /**
     * Kept so tearDown can end the activity's lifecycle; it stays null when a test fails before
     * open().
     */
    ActivityController<MainActivity> ac;
    MainActivity main;

    @Before
    public void setUp() {
        TestSupport.prepareApp();
        server = TestSupport.server();
        StationServer.clock = Clock.fixed(NOW, ZoneOffset.UTC);
        // These prefs feed later assertions: the telephone and shortcode show up in the dial, SMS
        // and WhatsApp intents, the description shows on the first pager card, and the feed URL
        // drives the ticker.
        pref(R.string.pref_channel_id, "1");
        pref(R.string.pref_telephone, "+94112555015");
        pref(R.string.pref_sms_shortcode, "7015");
        pref(R.string.pref_channel_description, "The station plays music");
        pref(R.string.pref_channel_topStoriesUrl, "http://127.0.0.1:18080/feed/topstories?page=");
    }

    @After
    public void tearDown() {
        StationServer.clock = wall;
        // Pause, stop and destroy take the activity through the rest of its lifecycle so it does
        // not outlive the test.
        if (ac != null) ac.pause().stop().destroy();
    }

    void pref(int key, String v) {
        Controller.putPrefVal(key, v, app);
    }

    void open() throws Exception {
        ac = Robolectric.buildActivity(MainActivity.class).setup();
        main = ac.get();
        // The fragment's views are inflated after setup, so the null check comes first to keep
        // text() from failing before the song and program labels exist.
        until(() -> main.findViewById(R.id.txtMplSongaName) != null
                && text(R.id.txtMplSongaName).length() > 0 && text(R.id.txtMPLProgName).length() > 0);
    }

    /**
     * Shared 10 000 limit for every wait in this class; the refresh test passes its own, longer
     * limit.
     */
    static void until(java.util.function.BooleanSupplier c) throws Exception {
        TestSupport.idleMainUntil(c, 10_000);
    }

    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    void click(int id) {
        main.findViewById(id).performClick();
    }

    /**
     * The pager keeps several cards as children, so a card is found by its status label, such as
     * "Up Next" or "Later". An AssertionError names the missing label if none match.
     */
    View page(String status) {
        ViewGroup pager = main.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View p = pager.getChildAt(i);
            if (p.findViewById(R.id.txt2ProUpNext) != null && text(p, R.id.txt2ProUpNext).equals(status)) return p;
        }
        throw new AssertionError("no page " + status);
    }

    @Test
    public void showsOnAirSongAndProgramAndRefreshesItself() throws Exception {
        open();
        assertEquals("Hitha Hadana", text(R.id.txtMplSongaName));
        assertEquals("Harsha Dias, Chamath Rodrigo", text(R.id.txtMplSongaArtist));
        assertEquals("Moonlit Roads", text(R.id.txtMplSongaAlbum));
        assertEquals("On Air", text(R.id.txtMPL_onAir));
        assertEquals("Afternoon Groove", text(R.id.txtMPLProgName));
        assertEquals("14:00 - 17:00", text(R.id.txtMPLTime));
        assertEquals("Tharindu & Sachini", text(R.id.txtMplDjNames));
        // Moving the clock 70 seconds forward, the time left on Hitha Hadana, puts Wassa Wahinna
        // on air. The longer 15 000 limit gives the fragment's own refresh time to notice without
        // any tap.
        StationServer.clock = Clock.fixed(NOW.plusSeconds(70), ZoneOffset.UTC);
        TestSupport.idleMainUntil(() -> text(R.id.txtMplSongaName).equals("Wassa Wahinna"), 15_000);
        assertEquals("Nadee Silva, Roshan Jay, Kalpa Weerasinghe", text(R.id.txtMplSongaArtist));
    }

    @Test
    public void arrowsShowNextThenPreviousSong() throws Exception {
        open();
        // At the on-air song Previous is disabled; after one Next the Next arrow is disabled, so
        // browsing is limited to those steps.
        assertFalse(main.findViewById(R.id.imgMplPrevious).isEnabled());
        click(R.id.imgMplNext);
        until(() -> text(R.id.txtMplSongaName).equals("Wassa Wahinna"));
        assertEquals("Up Next", text(R.id.txtMPL_onAir));
        assertEquals("Monsoon", text(R.id.txtMplSongaAlbum));
        assertFalse(main.findViewById(R.id.imgMplNext).isEnabled());
        click(R.id.imgMplPrevious);
        until(() -> text(R.id.txtMplSongaName).equals("Ocean Drive"));
        assertEquals("Previous", text(R.id.txtMPL_onAir));
        assertEquals("The Lagoon Band, Ama Wijesekara", text(R.id.txtMplSongaArtist));
    }

    @Test
    public void pagerCardsAndUpNextFollowToggleOnServer() throws Exception {
        TestSupport.logIn();
        // Program 5 is the Up Next card, followed later through isFollowing(1, 5). Removing it and
        // adding 6 makes Up Next start unfollowed and Later start followed.
        server.follows.get(1).remove(5);
        server.follows.get(1).add(6);
        open();
        ViewPager pager = main.findViewById(R.id.pager);
        until(() -> pager.getAdapter() != null);
        assertEquals("The station plays music", text(pager.getChildAt(0), R.id.txtAbout));
        // Jumping to item 2 without smooth scroll makes the pager build the cards around it; the
        // wait then ensures at least two cards exist.
        pager.setCurrentItem(2, false);
        until(() -> pager.getChildCount() >= 2);
        View next = page("Up Next"), later = page("Later");
        assertEquals("Evening Rush", text(next, R.id.txt2ProgramName));
        assertEquals("17:00 - 20:00", text(next, R.id.txt2ProgramPeriod));
        assertEquals("Amila", text(next, R.id.txt2DjNames));
        assertEquals("Night Lounge", text(later, R.id.txt2ProgramName));
        assertEquals(server.followers(6) + " Followers", text(later, R.id.txt2_followers_count));
        View icon = next.findViewById(R.id.txt2_followStatus);
        icon.performClick();
        // Each tap must both change the server follow set and update the card's follower count to
        // the server's new figure before the icon is checked.
        until(() -> server.isFollowing(1, 5) && text(next, R.id.txt2_followers_count).startsWith(server.followers(5) + " "));
        assertEquals(R.mipmap.ic_prg_following, shadowOf(icon.getBackground()).getCreatedFromResId());
        icon.performClick();
        until(() -> !server.isFollowing(1, 5) && text(next, R.id.txt2_followers_count).startsWith(server.followers(5) + " "));
        assertEquals(R.mipmap.ic_prg_follow, shadowOf(icon.getBackground()).getCreatedFromResId());
    }

    @Test
    public void loggedOutFollowShowsLoginDialog() throws Exception {
        open();
        ViewPager pager = main.findViewById(R.id.pager);
        until(() -> pager.getChildCount() >= 2);
        View icon = page("Up Next").findViewById(R.id.txt2_followStatus);
        icon.performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.txtLoginEmail));
        // Logged out, the tap opens the login dialog and the icon stays on the follow image.
        assertEquals(R.mipmap.ic_prg_follow, shadowOf(icon.getBackground()).getCreatedFromResId());
    }

    /**
     * Reads PlayerFragment's private timer field by reflection and turns any reflection failure
     * into an AssertionError so the test fails instead of skipping.
     */
    static Timer timer(Fragment f) {
        try {
            Field field = PlayerFragment.class.getDeclaredField("timer");
            field.setAccessible(true);
            return (Timer) field.get(f);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Timer.schedule throws IllegalStateException once the timer is cancelled, so a timer that is
     * still live fails this check. The 60 second delay keeps the probe task from running during
     * the test.
     */
    static void assertCancelled(Timer t) {
        assertThrows(IllegalStateException.class, () -> t.schedule(new TimerTask() { public void run() {} }, 60_000));
    }

    @Test
    public void arrowTapsKeepOneRefreshThatStopsAndStartsWithTheScreen() throws Exception {
        open();
        Fragment home = main.getSupportFragmentManager().findFragmentById(R.id.content_sub);
        Timer first = timer(home);
        click(R.id.imgMplNext);
        until(() -> text(R.id.txtMplSongaName).equals("Wassa Wahinna"));
        // An arrow tap must cancel the timer that existed before it, so only one refresh is ever
        // running.
        assertCancelled(first);
        ac.pause().stop();
        Timer stopped = timer(home);
        assertCancelled(stopped);
        ac.restart().resume();
        // After restart and resume a new timer replaces the cancelled one, which shows the refresh
        // starts again with the screen.
        until(() -> timer(home) != stopped); // the refresh goes on
    }

    @Test
    public void songAndNotificationRepliesAfterLeavingHomeAreDropped() throws Exception {
        open();
        click(R.id.imgMplNext);
        // Both taps send requests; leaveBeforeReplies moves away from home before their replies
        // are handled.
        click(R.id.layoutNotification);
        TestSupport.leaveBeforeReplies(main);
        // The screen must still be AboutFragment afterwards, so the late song and notification
        // replies did not bring the home screen back.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_sub) instanceof AboutFragment);
    }

    @Test
    public void tickerShowsThreeTopStories() throws Exception {
        open();
        until(() -> text(R.id.txtMPL_topstories).contains("New year concert tour"));
        String t = text(R.id.txtMPL_topstories);
        // Only the first three top stories appear; the Cricket story must be absent from the
        // ticker.
        assertTrue(t.contains("Monsoon rains expected") && t.contains("Local band tops the charts"));
        assertFalse(t.contains("Cricket"));
    }

    @Test
    public void notificationListOpensTheTappedOne() throws Exception {
        open();
        click(R.id.layoutNotification);
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.listViewNotification) != null);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listViewNotification);
        ListAdapter a = list.getAdapter();
        assertEquals(6, a.getCount());
        assertEquals("Request line open", ((NotificationModel) a.getItem(0)).getNotificationTitle());
        // Tapping the second of six notifications must start LoadNotificationActivity. Building
        // that activity from the same intent shows its title and loads post 201.
        list.performItemClick(a.getView(1, null, list), 1, 0);
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(LoadNotificationActivity.class.getName(), i.getComponent().getClassName());
        LoadNotificationActivity n = Robolectric.buildActivity(LoadNotificationActivity.class, i).setup().get();
        assertEquals("Festival tickets", ((TextView) n.findViewById(R.id.txtNotificationTitle)).getText().toString());
        assertEquals("http://127.0.0.1:18080/post/201", shadowOf((android.webkit.WebView) n.findViewById(R.id.webViewNotification)).getLastLoadedUrl());
    }

    @Test
    public void noNotificationsShowsToast() throws Exception {
        open();
        // The channel is switched after open, so the notification request uses channel 2, which
        // has none, and the toast is shown.
        pref(R.string.pref_channel_id, "2");
        click(R.id.layoutNotification);
        until(() -> "Sorry! you don't have any notification.".equals(ShadowToast.getTextOfLatestToast()));
    }

    Intent fromDialog(int item) {
        // Each call opens the call and SMS dialog again, taps one item and takes the intent that
        // tap started, or null if none was started.
        click(R.id.layoutCallSMS);
        ShadowDialog.getLatestDialog().findViewById(item).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Registers a resolver entry so Robolectric's package manager reports an app for the intent,
     * which makes the WhatsApp and dial checks pass.
     */
    static void installed(Intent i, String pkg) {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(i, ri);
    }

    @Test
    public void callSmsWhatsAppShareAndFacebook() throws Exception {
        open();
        // The WhatsApp link carries the SMS shortcode as the phone and empty text, and is limited
        // to the WhatsApp package.
        Intent wa = new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?phone=7015&text=")).setPackage("com.whatsapp");
        // Without a registered handler nothing is started and a toast explains instead.
        assertNull(fromDialog(R.id.txtWhatsapp));
        assertEquals("WhatsApp is not installed on this device", ShadowToast.getTextOfLatestToast());
        installed(wa, "com.whatsapp");
        assertEquals(wa.getData(), fromDialog(R.id.txtWhatsapp).getData());
        installed(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+94112555015")), "com.android.dialer");
        Intent call = fromDialog(R.id.txtCall);
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:+94112555015", call.getDataString());
        assertEquals("sms:7015", fromDialog(R.id.txtSMS).getDataString());
        click(R.id.layoutShare);
        // The share text names the on-air program, Afternoon Groove.
        assertEquals("I am listening Afternoon Groove on Radio. Download the app from below link. http://127.0.0.1:18080/app",
                shadowOf(main).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        click(R.id.layoutMessage);
        assertEquals("fb://page/219709311383725", shadowOf(main).getNextStartedActivity().getDataString());
    }

    static String names(ListView l) {
        StringBuilder s = new StringBuilder();
        // Joins the artist names in adapter order, each followed by ';', so the expected strings
        // end with a ';'.
        for (int i = 0; i < l.getAdapter().getCount(); i++) s.append(((ArtistModel) l.getAdapter().getItem(i)).getArtistName()).append(';');
        return s.toString();
    }

    @Test
    public void artistImageOpensPopupThatFollowsTheSong() throws Exception {
        open();
        click(R.id.imgA1);
        Dialog d = ShadowDialog.getLatestDialog();
        ListView l = d.findViewById(R.id.lstArtists);
        assertEquals("Harsha Dias;Chamath Rodrigo;", names(l));
        assertEquals("Moonlit Roads", text(d.getWindow().getDecorView(), R.id.txtPopupAlbum));
        // The popup stays open while Next is tapped and its song, album and artist list follow the
        // newly shown song.
        click(R.id.imgMplNext);
        until(() -> text(d.getWindow().getDecorView(), R.id.txtPopupSong).equals("Wassa Wahinna"));
        assertEquals("Nadee Silva;Roshan Jay;Kalpa Weerasinghe;", names(l));
        assertEquals("Monsoon", text(d.getWindow().getDecorView(), R.id.txtPopupAlbum));
    }
}

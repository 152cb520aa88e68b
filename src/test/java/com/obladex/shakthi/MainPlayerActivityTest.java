/*
 * Robolectric tests drive MainPlayerActivity against the StationServer test double, with the
 * server clock fixed so a known program and song are on air. They cover the on-air display,
 * browsing with the next and previous arrows, sending show and song ratings through the rating
 * dialog, and following the on-air program, both logged in and logged out. start() prepares the
 * app, keeps the server and pins the clock. restore() puts the clock back afterwards. open()
 * builds the activity and waits until its labels have filled in. Expected values are read back
 * from the server wherever the seed data decides them.
 */
package com.obladex.shakthi;

import static com.obladex.shakthi.TestSupport.idleMainUntil;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.MotionEvent;
import android.widget.RatingBar;
import android.widget.TextView;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stationserver.StationServer;

@RunWith(RobolectricTestRunner.class)
public class MainPlayerActivityTest {
    /**
     * The same server object the activity talks to; tests read its ratings, averages and follow
     * sets to build expected values and to see writes arrive.
     */
    StationServer server;
    MainPlayerActivity a;

    @Before
    public void start() {
        TestSupport.prepareApp();
        server = TestSupport.server();
        // Monday 10:00: Mid-Morning Mix (program 2) on air, "Wassa Wahinna" (song 5) playing
        StationServer.clock = Clock.fixed(Instant.parse("2024-01-01T10:00:00Z"), ZoneOffset.UTC);
    }

    @After
    public void restore() {
        // StationServer.clock is static, so without this reset the fixed Monday time would carry
        // into every later test in the run.
        StationServer.clock = Clock.systemDefaultZone();
    }

    String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    void open() throws Exception {
        a = Robolectric.buildActivity(MainPlayerActivity.class).setup().get();
        // Both labels start empty and are filled only after the activity is set up, so reading
        // them earlier would compare against blank text.
        idleMainUntil(() -> !text(R.id.txtMPL_followCount).isEmpty() && !text(R.id.txtMplSongaName).isEmpty(), 10_000);
    }

    double rating(String key) {
        // Looks up the inner entry 1 for the key and falls back to 0.0 when either the key or the
        // entry is absent, so the poll at the end of the rating test can run before any rating has
        // reached the server.
        return server.ratings.getOrDefault(key, Map.of()).getOrDefault(1, 0.0);
    }

    @Test
    public void showsOnAirSongBrowsesSongsAndSendsRatings() throws Exception {
        TestSupport.logIn();
        open();
        assertEquals("Mid-Morning Mix", text(R.id.txtMPLProgName));
        assertEquals("Wassa Wahinna", text(R.id.txtMplSongaName));
        assertEquals("" + server.average("program:2"), text(R.id.txtMPL_rating));
        assertTrue(text(R.id.txtMPL_followCount).startsWith(server.followers(2) + " Follower"));
        // From the on-air Wassa Wahinna, Next shows City Lights and Previous shows Hitha Hadana
        // rather than returning to Wassa Wahinna; the status label switches to the matching next
        // or previous string each time.
        a.findViewById(R.id.imgMplNext).performClick();
        idleMainUntil(() -> text(R.id.txtMplSongaName).equals("City Lights"), 5_000);
        assertEquals(a.getString(R.string.lbl_mpl_next), text(R.id.txtMPL_onAir));
        a.findViewById(R.id.imgMplPrevious).performClick();
        idleMainUntil(() -> text(R.id.txtMplSongaName).equals("Hitha Hadana"), 5_000);
        assertEquals(a.getString(R.string.lbl_mpl_previous), text(R.id.txtMPL_onAir));

        // A touch on the bar opens the rating dialog instead of setting a rating; the dialog is
        // then the latest one Robolectric recorded.
        a.findViewById(R.id.ratingBar).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Mid-Morning Mix", ((TextView) d.findViewById(R.id.txt_mpup_show_name)).getText().toString());
        ((RatingBar) d.findViewById(R.id.ratingBarShow)).setRating(2);
        ((RatingBar) d.findViewById(R.id.ratingBarSong)).setRating(3);
        d.findViewById(R.id.txtMpupSubmit).performClick();
        // Both ratings must be stored on the server and the on-screen average must be refreshed to
        // the server's new average before the test passes.
        idleMainUntil(() -> rating("program:2") == 2 && rating("song:5") == 3
                && text(R.id.txtMPL_rating).equals("" + server.average("program:2")), 5_000);
    }

    @Test
    public void followTogglesOnAirProgramOnServer() throws Exception {
        TestSupport.logIn();
        // The starting follow state is read from the seed data, so the test checks a flip in
        // either direction rather than assuming one.
        boolean was = server.isFollowing(1, 2);
        open();
        TextView follow = a.findViewById(R.id.txtMPLonAirFollow);
        assertEquals(a.getString(was ? R.string.lbl_following : R.string.lbl_follow), follow.getText().toString());
        follow.performClick();
        idleMainUntil(() -> server.isFollowing(1, 2) != was, 5_000);
        assertEquals(a.getString(was ? R.string.lbl_follow : R.string.lbl_following), follow.getText().toString());
    }

    @Test
    public void loggedOutFollowShowsLoginDialog() throws Exception {
        // No logIn here, so the tap must open the login dialog, found by its email field, and
        // leave the follow label unchanged.
        open();
        TextView follow = a.findViewById(R.id.txtMPLonAirFollow);
        String label = follow.getText().toString();
        follow.performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.txtLoginEmail));
        assertEquals(label, follow.getText().toString());
    }
}

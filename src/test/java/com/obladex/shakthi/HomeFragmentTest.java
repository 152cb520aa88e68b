/*
 * Robolectric tests of HomeFragment hosted in a plain AppCompatActivity. The static server clock
 * is fixed before each test so the on-air, up-next and later slots are predictable, and it is
 * restored afterwards. open adds the fragment and idles until the last slot is filled. text joins
 * several views' text with '|' so one assertion can check a whole slot.
 */
package com.obladex.shakthi;

import static com.obladex.shakthi.TestSupport.idleMainUntil;
import static org.junit.Assert.*;

import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obladex.shakthi.fragments.HomeFragment;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stationserver.StationServer;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    StationServer server;
    AppCompatActivity a;

    @Before
    public void start() {
        TestSupport.prepareApp();
        // The shared test server, read for follower counts and follow state.
        server = TestSupport.server();
        // Monday 10:00: Mid-Morning Mix (2) on air, Lunch Box (3) up next, Afternoon Groove (4) later
        StationServer.clock = Clock.fixed(Instant.parse("2024-01-01T10:00:00Z"), ZoneOffset.UTC);
    }

    @After
    public void restore() {
        // The clock is static on the server, so it must be reset or later tests would run at the
        // fixed time.
        StationServer.clock = Clock.systemDefaultZone();
    }

    /**
     * Each view's text gets a trailing '|': two views showing "On Air" and "Lunch Box" give "On
     * Air|Lunch Box|", and a single empty view gives "|".
     */
    String text(int... ids) {
        StringBuilder s = new StringBuilder();
        for (int id : ids) s.append(((TextView) a.findViewById(id)).getText()).append('|');
        return s.toString();
    }

    void open() throws Exception {
        a = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new HomeFragment()).commitNow();
        // Waits until the third slot's DJ text is no longer empty, which signals that the schedule
        // reply has been bound.
        idleMainUntil(() -> !text(R.id.txt3DjNames).equals("|"), 10_000);
    }

    @Test
    public void slotsShowOnAirUpNextAndLater() throws Exception {
        open();
        assertEquals("On Air|Mid-Morning Mix|09:00 - 12:00|Dilani|",
                text(R.id.txt1ProOnAir, R.id.txt1ProgramName, R.id.txt1ProgramPeriod, R.id.txt1DjNames));
        assertEquals("Up Next|Lunch Box|12:00 - 14:00|Ruwan|",
                text(R.id.txt2ProUpNext, R.id.txt2ProgramName, R.id.txt2ProgramPeriod, R.id.txt2DjNames));
        assertEquals("Later|Afternoon Groove|14:00 - 17:00|Tharindu & Sachini|",
                text(R.id.txt3ProUpNext, R.id.txt3ProgramName, R.id.txt3ProgramPeriod, R.id.txt3DjNames));
        // startsWith allows any suffix after "Follower", such as a plural "s".
        assertTrue(text(R.id.txt2_followers_count).startsWith(server.followers(3) + " Follower"));
    }

    @Test
    public void replyAfterLeavingIsDropped() throws Exception {
        a = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        HomeFragment home = new HomeFragment();
        a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, home).commitNow();
        // Removed at once, before the network reply arrives.
        a.getSupportFragmentManager().beginTransaction().remove(home).commitNow(); // before the reply
        // The test passes only if handling the late reply throws nothing in a detached fragment.
        TestSupport.idleUntilAnswered();
        assertFalse(home.isAdded());
    }

    @Test
    public void followLabelTogglesOnServerAndLoggedOutGetsLoginDialog() throws Exception {
        TestSupport.logIn();
        // The starting state is read from the server, so the test works whether user 1 already
        // follows program 3 or not.
        boolean was = server.isFollowing(1, 3);
        open();
        String follow = a.getString(R.string.lbl_follow) + "|", following = a.getString(R.string.lbl_following) + "|";
        assertEquals(was ? following : follow, text(R.id.txt2_followStatus));
        a.findViewById(R.id.txt2_followStatus).performClick();
        // Waits until the server records the toggle; the label is checked only after that.
        idleMainUntil(() -> server.isFollowing(1, 3) != was, 5_000);
        assertEquals(was ? follow : following, text(R.id.txt2_followStatus));

        // Marks the user as logged out in preferences without going through the UI.
        Controller.putPrefVal(R.string.pref_is_user_logged, "0", a);
        a.findViewById(R.id.txt2_followStatus).performClick();
        // The dialog holding the email login view shows that the login dialog opened. The label
        // check that follows proves the follow state did not change.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.txtLoginEmail));
        assertEquals(was ? follow : following, text(R.id.txt2_followStatus));
    }
}

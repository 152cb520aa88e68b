/*
 * Robolectric tests of the About and Profile screens against the in-process StationServer. Each
 * test calls TestSupport.prepareApp and takes the shared server, then opens a screen through the
 * drawer menu and reads views from MainActivity. The about test starts from SplashActivity, so the
 * values it checks come from what the splash stored. The profile test changes user 1's picture on
 * the server and restores it in a finally block.
 */
package com.obladex.shakthi;

import static com.obladex.shakthi.TestSupport.idleMainUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stationserver.StationServer;

@RunWith(RobolectricTestRunner.class)
public class AboutProfileTest {
    /**
     * Holds the test data that the screens fetch, so expected values are computed from it.
     */
    StationServer server;

    @Before
    public void setUp() {
        // Must run before any activity is built, so each test starts from the state TestSupport
        // sets up.
        TestSupport.prepareApp();
        server = TestSupport.server();
    }

    /**
     * A null intent is passed when no splash data is needed. The drawer opens without animation,
     * and idling the main looper lets the fragment transaction and view binding finish.
     */
    static MainActivity openFromDrawer(Intent intent, int item) {
        MainActivity m = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ((DrawerLayout) m.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        ((NavigationView) m.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return m;
    }

    static String text(MainActivity m, int id) {
        return ((TextView) m.findViewById(id)).getText().toString();
    }

    @Test
    public void aboutShowsTheChannelTheSplashStored() throws Exception {
        SplashActivity s = Robolectric.buildActivity(SplashActivity.class).create().get();
        s.loadData();
        Intent[] next = new Intent[1];
        // Polls while idling the main thread until the splash has started its next activity, for
        // up to 10 seconds. The one-element array carries the intent out of the lambda.
        idleMainUntil(() -> (next[0] = shadowOf(s).getNextStartedActivity()) != null, 10_000);
        MainActivity m = openFromDrawer(next[0], R.id.nav_about);
        // Expected rating: the average of the per-program averages, rounded to one decimal. For
        // 4.0 and 4.25 the mean is 4.125, times 10 is 41.25, which rounds to 41 and gives 4.1f.
        // With no program ratings the result is 0.0.
        float rating = (float) Math.round(10 * server.ratings.keySet().stream().filter(k -> k.startsWith("program:"))
                .mapToDouble(server::average).average().orElse(0)) / 10;
        assertTrue(text(m, R.id.txtAboutDescription).startsWith("The station plays music, news and talk"));
        assertEquals("+94112555015", text(m, R.id.txtAboutTelephone));
        assertEquals("7015", text(m, R.id.txtAboutSms));
        // String.valueOf of a float gives text like "4.1", which the screen must match exactly.
        assertEquals(String.valueOf(rating), text(m, R.id.txtAboutRating));
        assertEquals(rating, ((RatingBar) m.findViewById(R.id.ratingBarChannel)).getRating(), 0.01);
    }

    @Test
    public void profileShowsNicknameAndTheServersPicture() throws Exception {
        TestSupport.logIn();
        MainActivity m = openFromDrawer(null, R.id.nav_profile);
        assertEquals("Listener", text(m, R.id.txtProfileNickname));
        long until = System.currentTimeMillis() + 1500; // user 1 has no picture: the reply leaves the default icon
        // The condition becomes true only once the time passes, so this idles the main thread for
        // about 1.5 seconds, bounded by 5 seconds.
        idleMainUntil(() -> System.currentTimeMillis() > until, 5_000);
        ImageView pic = m.findViewById(R.id.imgProfilePic);
        // Checks that the drawable was created from the default user icon resource.
        assertEquals(R.mipmap.ic_default_user, shadowOf(pic.getDrawable()).getCreatedFromResId());

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An image 37 pixels wide is easy to recognise in the decoded bitmap.
        ImageIO.write(new BufferedImage(37, 37, BufferedImage.TYPE_INT_RGB), "png", png);
        server.userById(1).image = png.toByteArray();
        try {
            // Opening the profile again makes the screen fetch the picture that the server now
            // holds.
            ImageView shown = openFromDrawer(null, R.id.nav_profile).findViewById(R.id.imgProfilePic);
            idleMainUntil(() -> shown.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth() == 37, 10_000);
        } finally {
            // Restores the server state even if the wait fails, so later tests see user 1 without
            // a picture.
            server.userById(1).image = null;
        }
    }
}

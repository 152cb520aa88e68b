/*
 * Tests the three outcomes of SplashActivity. When the channel is reachable, it stores the
 * channel's settings as preferences and starts MainActivity. When the server goes away after the
 * connectivity check, it shows a retry message, and with no connectivity it shows the no-internet
 * message. The two failure tests undo their changes in finally blocks, so later tests get a
 * running server and the original proxy port.
 */
package com.obladex.shakthi;

import static com.obladex.shakthi.TestSupport.idleMainUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stationserver.StationServer;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private String pref(int key) {
        // A null default makes an unset key fail the equality checks instead of matching an empty
        // string.
        return Controller.getPrefVal(key, app, null);
    }

    @Test
    public void onlineStoresChannelAndOpensMainInSinhala() throws Exception {
        TestSupport.prepareApp();
        Controller.putPrefVal(R.string.pref_lang_id, "1", app);
        SplashActivity s = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(app.getString(R.string.si_lbl_splash_copyright),
                ((TextView) s.findViewById(R.id.txtCopyRight)).getText().toString());
        Intent[] next = new Intent[1];
        // The array lets the lambda keep the intent it polls for.
        idleMainUntil(() -> (next[0] = shadowOf(s).getNextStartedActivity()) != null, 15_000);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(View.GONE, s.findViewById(R.id.txtInternetChk).getVisibility());
        // These values are the channel settings the local server returns.
        assertEquals("1", pref(R.string.pref_channel_id));
        assertEquals("+94112555015", pref(R.string.pref_telephone));
        assertEquals("7015", pref(R.string.pref_sms_shortcode));
        assertEquals(TestSupport.STREAM, pref(R.string.pref_channel_streamingUrlMedium));
        assertEquals("http://127.0.0.1:18080/feed/news", pref(R.string.pref_channel_newsUrl));
    }

    @Test
    public void unreachableChannelIsSaidOnTheSplashLine() throws Exception {
        TestSupport.prepareApp();
        ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).setup();
        try {
            TextView line = c.get().findViewById(R.id.txtInternetChk);
            idleMainUntil(() -> line.getVisibility() == View.GONE, 10_000); // online: the load waits 5 s
            // Stopping the server after the line has hidden means the connectivity check passed
            // and only the channel request fails.
            StationServer.stop();
            idleMainUntil(() -> app.getString(R.string.err_try_again).equals(line.getText().toString()), 15_000);
            assertEquals(View.VISIBLE, line.getVisibility());
            // On failure the splash stays, and no activity is started.
            assertNull(shadowOf(c.get()).getNextStartedActivity());
        } finally {
            // Tearing the activity down stops its pending work; TestSupport.server() restarts the
            // server for later tests.
            c.pause().stop().destroy();
            TestSupport.server();
        }
    }

    @Test
    public void offlineShowsNoInternetLine() throws Exception {
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1"); // nothing listens there: the connectivity check fails
        ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).setup();
        try {
            TextView line = c.get().findViewById(R.id.txtInternetChk);
            idleMainUntil(() -> line.getVisibility() == View.VISIBLE, 10_000);
            assertEquals(app.getString(R.string.msg_no_internet), line.getText().toString());
            assertNull(shadowOf(c.get()).getNextStartedActivity());
        } finally {
            c.pause().stop().destroy();
            // Restores the property, clearing it when there was none before.
            if (port == null) System.clearProperty("http.proxyPort"); else System.setProperty("http.proxyPort", port);
        }
    }
}

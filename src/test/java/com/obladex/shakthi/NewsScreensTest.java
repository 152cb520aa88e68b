/*
 * Robolectric tests for the news, promotions and top-stories lists in MainActivity and for the
 * LoadPromoActivity article screen, all served from a local feed site at SITE. open() writes the
 * feed URL prefs, builds MainActivity and selects a drawer item. list() waits until rows have
 * loaded, and opened() checks that a row tap started LoadPromoActivity and returns the NewsModel
 * it carried. The list tests check the header item, the rows, paging at the end of the list and
 * reloading after the view is rebuilt. The article test also checks that loading a media resource
 * pauses the running RadioService.
 */
package com.obladex.shakthi;

import static com.obladex.shakthi.TestSupport.idleMainUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.obladex.shakthi.model.NewsModel;
import com.obladex.shakthi.player.RadioService;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class NewsScreensTest {

    /**
     * Local address of the feed site; the stored feed prefixes end in "?page=".
     */
    static final String SITE = "http://127.0.0.1:18080";

    /** MainActivity after the splash stored the channel, with the drawer item chosen. */
    static MainActivity open(int item) {
        TestSupport.prepareApp();
        Context app = RuntimeEnvironment.getApplication();
        // The prefs are written before the activity is built so they are already in place when the
        // chosen screen loads its feed.
        Controller.putPrefVal(R.string.pref_channel_promotionUrl, SITE + "/feed/promotions?page=", app);
        Controller.putPrefVal(R.string.pref_channel_topStoriesUrl, SITE + "/feed/topstories?page=", app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(item));
        return main;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static NewsModel opened(MainActivity main) {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each row tap must be
        // followed by exactly one call here.
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(LoadPromoActivity.class.getName(), i.getComponent().getClassName());
        return (NewsModel) i.getSerializableExtra("News");
    }

    static ListView list(MainActivity main) throws Exception {
        // A one-element array lets the lambda keep the list it found; more than one child means
        // the header item and at least one row are in place.
        ListView[] l = new ListView[1];
        idleMainUntil(() -> (l[0] = main.findViewById(R.id.layout_listview)) != null && l[0].getChildCount() > 1, 10_000);
        return l[0];
    }

    @Test
    public void newsShowsHeaderItemAndRows() throws Exception {
        MainActivity main = open(R.id.nav_news);
        ListView list = list(main);
        assertEquals("Island-wide concert tour announced for the new year", text(list.getChildAt(0), R.id.txtNewsHeader));
        assertEquals("35 minutes ago", text(list.getChildAt(0), R.id.txtTime));
        // Position 0 is the header story and is included in the count of six.
        assertEquals(6, list.getCount());
        assertEquals("Listeners raise funds for flood relief", text(list.getChildAt(1), R.id.txtRnewsTitle));
        assertEquals("about 3 hours ago", text(list.getChildAt(1), R.id.txtTime));
        list.getChildAt(1).performClick();
        assertEquals(SITE + "/post/102", opened(main).getNewsURL());
        // After the screen view is rebuilt, the same six items and the same header must come back,
        // so rebuilding neither duplicates nor drops loaded items.
        TestSupport.remakeScreenView(main);
        ListView again = list(main);
        assertEquals(6, again.getCount());
        assertEquals("Island-wide concert tour announced for the new year", text(again.getChildAt(0), R.id.txtNewsHeader));
    }

    @Test
    public void promotionsLoadNextPagesAtTheEnd() throws Exception {
        MainActivity main = open(R.id.nav_promotions);
        ListView list = list(main);
        assertEquals("Win tickets to the Sunset Beach Festival", text(list.getChildAt(0), R.id.txtNewsHeader));
        assertEquals("about an hour ago", text(list.getChildAt(0), R.id.txtTime));
        // Selecting the last row again on each poll keeps the list at its end until a second page
        // arrives; 12 items with position 11 visible means two pages of six.
        idleMainUntil(() -> {
            list.setSelection(list.getCount() - 1);
            return list.getCount() == 12 && list.getLastVisiblePosition() == 11;
        }, 10_000);
        View last = list.getChildAt(list.getChildCount() - 1);
        assertEquals("Download the app and listen anywhere", text(last, R.id.txtRnewsTitle));
        last.performClick();
        assertEquals(SITE + "/post/212", opened(main).getNewsURL());
    }

    @Test
    public void topStoriesListAndHeaderTap() throws Exception {
        MainActivity main = open(R.id.nav_top_stories);
        ListView list = list(main);
        assertEquals("New year concert tour: all the dates", text(list.getChildAt(0), R.id.txtNewsHeader));
        assertEquals("Monsoon rains expected across the south", text(list.getChildAt(1), R.id.txtRnewsTitle));
        // Tapping the header's image, not only a row, must open that story.
        list.getChildAt(0).findViewById(R.id.layout_header_image).performClick();
        assertEquals(SITE + "/post/301", opened(main).getNewsURL());
    }

    @Test
    public void articleShowsPageAndMediaPausesRadio() throws Exception {
        // prepareApp hands back the radio service controller; create() starts the service, and the
        // test waits until it reports PLAYING so a later pause can be seen.
        ServiceController<RadioService> player = TestSupport.prepareApp();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        player.create();
        idleMainUntil(() -> RadioService.PLAYING.equals(player.get().getStatus()), 10_000);
        // A time 300 000 ms earlier, that is five minutes, in the same pattern as feed dates, so
        // the header must read "5 minutes ago".
        String when = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(System.currentTimeMillis() - 300_000));
        NewsModel news = new NewsModel("104", "Interview: the band", when, SITE + "/img/post-104.png", SITE + "/post/104", "", 2);
        LoadPromoActivity article = Robolectric.buildActivity(LoadPromoActivity.class,
                new Intent(main, LoadPromoActivity.class).putExtra("News", news).putExtra("type", true)).setup().get();
        WebView web = article.findViewById(R.id.webView);
        assertEquals("Interview: the band", text(web, R.id.txtNewsHeader));
        assertEquals("5 minutes ago", text(web, R.id.txtTime));
        // The header views sit inside the WebView, and the article page itself is the URL loaded
        // into it.
        assertEquals(SITE + "/post/104", shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // An image resource leaves the radio playing, while an mp3 resource pauses it, clears
        // MainActivity.isStreamPlaying and puts the play icon back on the small player.
        client.onLoadResource(web, SITE + "/img/post-104.png");
        assertEquals(RadioService.PLAYING, player.get().getStatus());
        client.onLoadResource(web, SITE + "/media/clip.mp3");
        assertEquals(RadioService.PAUSED, player.get().getStatus());
        assertFalse(MainActivity.isStreamPlaying);
        ImageView play = article.findViewById(R.id.imgSmallPlay);
        assertEquals(R.mipmap.ic_play, shadowOf(play.getDrawable()).getCreatedFromResId());
    }
}

/*
 * Checks the phrases from TimeAgoUtil.getTimeAgo by formatting a time that many minutes before now
 * in the pattern it parses. English is used by default, and Sinhala once the language preference
 * is "1". Future times and text that cannot be parsed give null.
 */
package com.obladex.shakthi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.obladex.shakthi.utils.TimeAgoUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimeAgoUtilTest {

    final Context app = RuntimeEnvironment.getApplication();

    String ago(long minutes) {
        // Minutes become milliseconds; for example 1500 minutes is 25 hours, which reads "1 day
        // ago".
        Date then = new Date(System.currentTimeMillis() - minutes * 60_000);
        return TimeAgoUtil.getTimeAgo(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(then), app, false);
    }

    @Test
    public void englishPhrases() {
        assertEquals("less than a minute ago", ago(0));
        assertEquals("1 minute ago", ago(1));
        assertEquals("5 minutes ago", ago(5));
        assertEquals("about an hour ago", ago(60));
        assertEquals("about 2 hours ago", ago(100));
        // 1500 minutes is 25 h, 2600 is about 43.3 h and 4320 is exactly 72 h, so the day count
        // rises across these three.
        assertEquals("1 day ago", ago(1500));
        assertEquals("2 days ago", ago(2600));
        assertEquals("3 days ago", ago(4320));
        assertEquals("about a month ago", ago(50_000));
        assertEquals("5 months ago", ago(200_000));
        assertEquals("about a year ago", ago(600_000));
        assertEquals("over a year ago", ago(700_000));
        assertEquals("almost 2 years ago", ago(1_000_000));
        assertEquals("about 4 years ago", ago(1_900_000));
        // Ten minutes ahead lies in the future and yields null.
        assertNull(ago(-10));
        assertNull(TimeAgoUtil.getTimeAgo("yesterday", app, false));
    }

    @Test
    public void sinhalaPhrasesForLanguage1() {
        // Only the language preference changes; the same minute offsets then give Sinhala phrases.
        Controller.putPrefVal(R.string.pref_lang_id, "1", app);
        assertEquals("1 විනාඩියකට පෙර", ago(1));
        assertEquals("5 විනාඩි පෙර", ago(5));
        assertEquals("ආසන්න වශයෙන් එක් පැයකට පෙර", ago(60));
        assertEquals("ආසන්න වශයෙන් 2 පැය පෙර", ago(100));
        assertEquals("3 දින පෙර", ago(4320));
        assertEquals("ඉක්මවා එක් වසරකට පෙර", ago(700_000));
    }
}

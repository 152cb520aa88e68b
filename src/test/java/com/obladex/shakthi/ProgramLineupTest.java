/*
 * Robolectric tests for the program lineup screen, reusing NewsScreensTest.open to reach it and
 * its text helper to read views. The first test checks how programs are grouped under day headers,
 * that the list starts scrolled to today, and that the list is the same after the screen view is
 * rebuilt. The second passes the lineup to leaveBeforeReplies.
 */
package com.obladex.shakthi;

import static com.obladex.shakthi.NewsScreensTest.text;
import static com.obladex.shakthi.TestSupport.idleMainUntil;
import static org.junit.Assert.assertEquals;

import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class ProgramLineupTest {

    @Test
    public void programsGroupedByDayScrolledToToday() throws Exception {
        MainActivity main = NewsScreensTest.open(R.id.nav_program_lineup);
        StickyListHeadersListView[] l = new StickyListHeadersListView[1];
        idleMainUntil(() -> (l[0] = main.findViewById(R.id.list)) != null && l[0].getListChildCount() > 0, 10_000);
        StickyListHeadersAdapter a = l[0].getAdapter();
        StringBuilder days = new StringBuilder();
        // Header ids joined in item order: day 0 holds 5 programs, days 1 to 5 hold 7 each and day
        // 6 holds 6, which is 46 items.
        for (int i = 0; i < a.getCount(); i++) days.append(a.getHeaderId(i));
        assertEquals("00000" + "1111111" + "2222222" + "3333333" + "4444444" + "5555555" + "666666", days.toString());
        // The real date is used here, so the expected scroll position and labels depend on the day
        // the test runs.
        LocalDate now = LocalDate.now();
        // getValue()%7 makes Sunday 0 and Monday to Saturday 1 to 6. A day d above 0 starts at 5 +
        // 7(d-1); for example Wednesday is 3, so its first item is 5 + 14 = 19.
        int today = now.getDayOfWeek().getValue() % 7, first = today == 0 ? 0 : 5 + 7 * (today - 1);
        assertEquals(first, l[0].getFirstVisiblePosition());
        assertEquals(now.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH) + " (Today)",
                text(a.getHeaderView(first, null, l[0]), R.id.txtLineupDay));
        // Checks a header other than today's: on Sunday the last item, 45, which belongs to
        // Saturday, and on any other day item 0, Sunday.
        assertEquals(today == 0 ? "Saturday" : "Sunday", text(a.getHeaderView(today == 0 ? 45 : 0, null, l[0]), R.id.txtLineupDay));
        assertEquals("Midnight Melodies", text(l[0].getListChildAt(0), R.id.txtLineupName));
        // The first visible row is today's first program; its hours read 00:00 - 06:00 when today
        // is 0 or 6, Sunday or Saturday, and 00:00 - 05:00 otherwise.
        assertEquals(today % 6 == 0 ? "00:00 - 06:00" : "00:00 - 05:00", text(l[0].getListChildAt(0), R.id.txtLineupHours));
        TestSupport.remakeScreenView(main);
        StickyListHeadersListView again = main.findViewById(R.id.list);
        assertEquals(days.length(), again.getAdapter().getCount());
        // After the view is rebuilt, the same number of items must be present and the list must
        // start at today again.
        assertEquals(first, again.getFirstVisiblePosition());
    }

    @Test
    public void replyAfterLeavingIsDropped() throws Exception {
        TestSupport.leaveBeforeReplies(NewsScreensTest.open(R.id.nav_program_lineup));
    }
}

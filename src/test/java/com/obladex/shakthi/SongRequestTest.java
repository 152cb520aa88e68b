/*
 * Tests the song-request screen opened from the navigation drawer, and the two adapters it uses.
 * The main test waits for the submit listener, shows that a logged-out submit opens the login
 * dialog, then logs in and picks today's second program. It checks the missing-song toast, submits
 * a full form and compares it with the record the station server stored. A second submit is sent
 * just before leaving, and its late reply must still be handled. The other tests leave before the
 * lineup reply and exercise the song filter and the name list.
 */
package com.obladex.shakthi;

import static com.obladex.shakthi.NewsScreensTest.text;
import static com.obladex.shakthi.TestSupport.idleMainUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obladex.shakthi.adapter.CommonDialogAdapter;
import com.obladex.shakthi.adapter.ReqSongAdapter;
import com.obladex.shakthi.model.DialogModel;
import com.obladex.shakthi.model.ReqSong;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SongRequestTest {

    @Test
    public void requestForTodaysProgram() throws Exception {
        MainActivity main = NewsScreensTest.open(R.id.nav_request_song);
        View root = main.getWindow().getDecorView();
        View[] submit = new View[1];
        // The one-element array lets the lambda keep the view it found; the button counts as ready
        // only once its listener is set.
        idleMainUntil(() -> (submit[0] = main.findViewById(R.id.buttonSubmit)) != null && submit[0].hasOnClickListeners(), 10_000);
        submit[0].performClick();
        // While logged out, submit opens the login dialog instead of sending a request.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.txtLoginEmail));
        TestSupport.logIn();
        main.findViewById(R.id.autoCompleteTV_Select_show_program).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView programs = dialog.findViewById(R.id.listViewCoveringPerson);
        // getDayOfWeek gives 1 for Monday through 7 for Sunday, and mod 7 turns Sunday into 0. So
        // day % 6 == 0 holds for Saturday (6) and Sunday (0): Saturday picks "Weekend Breakfast"
        // and Wednesday (3) picks "Morning Drive".
        int day = LocalDate.now().getDayOfWeek().getValue() % 7;
        String name = day % 6 == 0 ? "Weekend Breakfast" : "Morning Drive";
        assertEquals(name, text(programs.getAdapter().getView(1, null, programs), R.id.songTitles_SongBar));
        // Clicking the row must close the dialog and copy the program name into the field.
        shadowOf(programs).performItemClick(1);
        assertFalse(dialog.isShowing());
        assertEquals(name, text(root, R.id.autoCompleteTV_Select_show_program));
        submit[0].performClick();
        // A program is chosen but no song has been entered yet.
        assertEquals("Please select the song", ShadowToast.getTextOfLatestToast());
        int[] ids = {R.id.autoCompleteTV_Select_song_name, R.id.edtxtDediname, R.id.edtxtartistName, R.id.edtxtComment};
        String[] typed = {"Sanda Eliya", "Amma", "Harsha Dias", "For you & all"};
        for (int i = 0; i < 4; i++) ((TextView) main.findViewById(ids[i])).setText(typed[i]);
        List<Map<String, String>> held = TestSupport.server().songRequests;
        int before = held.size();
        submit[0].performClick();
        idleMainUntil(() -> "Success!".equals(ShadowToast.getTextOfLatestToast()), 10_000);
        // programId is "8" on weekend days and "1" otherwise, matching the name picked above;
        // userId "1" is the user seeded by TestSupport.logIn.
        assertEquals(Map.of("userId", "1", "programId", day % 6 == 0 ? "8" : "1", "songName", typed[0],
                "requestto", typed[1], "artistName", typed[2], "requestMessage", typed[3]), held.get(before));
        // After success the song field is emptied, so the form is filled again below.
        assertEquals("", text(root, R.id.autoCompleteTV_Select_song_name));
        for (int i = 0; i < 4; i++) ((TextView) main.findViewById(ids[i])).setText(typed[i]);
        submit[0].performClick();
        TestSupport.leaveBeforeReplies(main); // its reply comes after the screen has gone
        // Both submits reached the server, even though the second reply came after the screen had
        // gone.
        assertEquals(before + 2, held.size());
    }

    @Test
    public void lineupReplyAfterLeavingIsDropped() throws Exception {
        // Passes if handling the lineup reply after the screen is gone throws nothing.
        TestSupport.leaveBeforeReplies(NewsScreensTest.open(R.id.nav_request_song));
    }

    @Test
    public void songTitleFilterAndNameList() throws Exception {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        ReqSongAdapter songs = new ReqSongAdapter(act, Arrays.asList(new ReqSong("Sanda Eliya"), new ReqSong("Mal Pipila"), new ReqSong("Ocean Drive")));
        // Matching ignores case ("ELIYA" finds "Sanda Eliya") and the filter publishes
        // asynchronously, hence the wait on the count.
        songs.getFilter().filter("ELIYA");
        idleMainUntil(() -> songs.getCount() == 1, 5_000);
        assertEquals("Sanda Eliya", text(songs.getView(0, null, null), R.id.txtsongTitles));
        songs.getFilter().filter("xyz");
        idleMainUntil(() -> songs.getCount() == 0, 5_000);
        // An empty constraint brings back all three songs.
        songs.getFilter().filter("");
        idleMainUntil(() -> songs.getCount() == 3, 5_000);
        CommonDialogAdapter names = new CommonDialogAdapter(act, new ArrayList<>(List.of(new DialogModel("Kasun"), new DialogModel("Nimali"))));
        assertEquals(2, names.getCount());
        assertEquals("Nimali", text(names.getView(1, null, null), R.id.txtRCoverPerson));
    }
}

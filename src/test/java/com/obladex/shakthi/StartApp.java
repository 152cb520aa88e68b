/*
 * Waits with wider timeouts than the other tests (20 s), because Splash must finish its check and
 * channel load before MainActivity is built from the intent Splash started. It then creates the
 * radio service, polls until both the song and program texts are non-empty, and lets the looper
 * run a fixed 1.5 s more for images. Output goes to standard out and to a PNG of the drawn decor
 * view.
 */
package com.obladex.shakthi;

import static com.obladex.shakthi.TestSupport.idleMainUntil;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.obladex.shakthi.player.RadioService;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): Robolectric is the app's host here. Starts the station server, launches
 * SplashActivity as the launcher would, follows it into MainActivity, prints the on-air song and
 * program and saves target/main-screen.png. Kept out of `mvn test`; run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        ServiceController<RadioService> player = TestSupport.prepareApp();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        System.out.println("Splash shown; waiting for the connectivity check and the channel info");
        Intent[] next = new Intent[1];
        idleMainUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null, 20_000);

        // Building from Splash's own intent gives MainActivity whatever extras Splash put on it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        player.create(); // Android creates the bound service: it posts PlaybackStatus_IDLE
        TextView song = main.findViewById(R.id.txtMplSongaName);
        TextView program = main.findViewById(R.id.txtMPLProgName);
        // Non-empty song and program texts mean the on-air replies have been shown.
        idleMainUntil(() -> song.getText().length() > 0 && program.getText().length() > 0, 20_000);
        // A wall-clock wait: idleMainUntil keeps the looper running until 1.5 s have passed, well
        // within its 5 s timeout.
        long imagesBy = System.currentTimeMillis() + 1_500; // let Picasso's images arrive
        idleMainUntil(() -> System.currentTimeMillis() > imagesBy, 5_000);
        System.out.println("On air now: \"" + song.getText() + "\" by "
                + ((TextView) main.findViewById(R.id.txtMplSongaArtist)).getText()
                + " | program: " + program.getText() + " " + ((TextView) main.findViewById(R.id.txtMPLTime)).getText()
                + " with " + ((TextView) main.findViewById(R.id.txtMplDjNames)).getText()
                + " | stream " + (MainActivity.isStreamPlaying ? "playing" : "not playing"));

        View decor = main.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which follows the qualifiers in
        // @Config.
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        File out = new File("target", "main-screen.png");
        try (FileOutputStream fo = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument 100 does not change the output.
            shot.compress(Bitmap.CompressFormat.PNG, 100, fo);
        }
        System.out.println("Main screen saved to " + out.getAbsolutePath());
        assertNotNull(song.getText());
    }
}

/*
 * Sets its layout and an action bar with only an Up arrow, and adds YoutubePlayerFragment only on
 * a fresh start. Up finishes the activity and returns to the screen that started it.
 */
package com.obladex.shakthi;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.obladex.shakthi.fragments.YoutubePlayerFragment;

/**
 * Opened from the small player's video icon: holds YoutubePlayerFragment; Up closes it.
 */
public class YoutubePlayerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube_player);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            // The title is off, so the bar shows only the Up arrow.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            // replace rather than add, so the container never holds two players.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.youtube_container, new YoutubePlayerFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // finish, not parent navigation, so the user returns to whatever screen lies below.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

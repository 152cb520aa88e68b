package com.obladex.shakthi.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.obladex.shakthi.R;

/**
 * The station's video page (string w_video_url) in a WebView that keeps links inside the app.
 * Home when the video setting is on, and the content of YoutubePlayerActivity.
 */
public class YoutubePlayerFragment extends Fragment {

    View rootView;
    WebView webViewVideo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_youtube_player, container, false);
        setUI();
        return rootView;
    }

    void setUI() {
        webViewVideo = rootView.findViewById(R.id.webViewVideo);
        webViewVideo.getSettings().setJavaScriptEnabled(true);
        webViewVideo.setWebViewClient(new WebViewClient());
        webViewVideo.loadUrl(getResources().getString(R.string.w_video_url));
    }

    // Pauses the page's media while the screen is not in front.
    @Override
    public void onPause() {
        webViewVideo.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        webViewVideo.onResume();
    }
}

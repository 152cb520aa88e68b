/*
 * Reads the NotificationModel from the intent in onCreate, configures the action bar, then calls
 * setUI. setUI dereferences that model, so the extra must be read first. It then fills the two
 * text views and either hides the WebView or loads the link into it.
 */
package com.obladex.shakthi;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obladex.shakthi.model.NotificationModel;

/**
 * One notification from PlayerFragment's list (extra "News"): its title and text, and its web
 * link in a WebView when it has one. Up closes it.
 */
public class LoadNotificationActivity extends AppCompatActivity {

    NotificationModel nModel;
    TextView txtNotificationTitle, txtNotification;
    WebView webViewNotification;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_load_notification);
        // A missing or different extra leaves nModel null, and setUI reads from it straight away.
        nModel = (NotificationModel) getIntent().getSerializableExtra("News");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            // The bar shows only the Up arrow; the notification title appears in
            // txtNotificationTitle instead.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        setUI();
    }

    void setUI() {
        txtNotificationTitle = findViewById(R.id.txtNotificationTitle);
        txtNotification = findViewById(R.id.txtNotification);
        webViewNotification = findViewById(R.id.webViewNotification);

        txtNotificationTitle.setText(nModel.getNotificationTitle());
        txtNotification.setText(nModel.getNotification());

        String link = nModel.getWebLink();
        // A null, empty or whitespace-only link hides the WebView with GONE, so it takes no layout
        // space; for example "  " hides it.
        if (link == null || link.trim().isEmpty()) {
            webViewNotification.setVisibility(View.GONE);
        } else {
            webViewNotification.setVisibility(View.VISIBLE);
            // JavaScript is on and a plain WebViewClient keeps pages and the links they follow
            // inside this view rather than an external browser.
            webViewNotification.getSettings().setJavaScriptEnabled(true);
            webViewNotification.setWebViewClient(new WebViewClient());
            // The trimmed link is loaded, so spaces around it do not reach the URL.
            webViewNotification.loadUrl(link.trim());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes this screen and returns to the one below it on the back stack.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

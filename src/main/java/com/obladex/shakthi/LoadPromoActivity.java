/*
 * Shows one news item passed in the launching intent, with its title, relative time and thumbnail
 * in a header above a web page loaded from the item's URL, plus a small radio player bar. onCreate
 * reads the item and the "type" flag, builds the views in setUI, then fills them in loadNews; the
 * item must be read first because setUI checks its type, and setUI must run before loadNews
 * because it creates the header text views. Play state is shared through the static
 * MainActivity.isStreamPlaying, which the play button, web media loads and playback status events
 * all read or write. The play button and web media both toggle the stream through playStream,
 * which then refreshes the on-air text via loadData and setData.
 */
package com.obladex.shakthi;

import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.obladex.shakthi.model.NewsModel;
import com.obladex.shakthi.myvolley.VolleyResponseListener;
import com.obladex.shakthi.myvolley.VolleyUtils;
import com.obladex.shakthi.player.RadioManager;
import com.obladex.shakthi.utils.TimeAgoUtil;
import com.obladex.shakthi.widget.ParallaxScollWebview;
import com.squareup.picasso.Picasso;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadPromoActivity extends AppCompatActivity implements View.OnClickListener {
    ParallaxScollWebview webview;
    TextView txtNewsHeader, txtNewsTime,txtNoOfViews,txtOnAir,txtUsername;
    private ImageView mImageView;
    NewsModel nModel;
    String catName;
    /**
     * Set once web media has paused the stream, so later media requests on the same page do not
     * toggle it again; the play button clears it when the stream is restarted.
     */
    private boolean stopPlayer = false;
    LinearLayout layoutSmallPlayer;
    Button btnLogin;
    View layoutHeader;
    View rootLayout;
    View layoutSocial;
    RadioManager radioManager;

    ImageView imgPlay,imgVideo,imgUser,imgNotification,imgNewsFirst;
    private boolean type;

    String onAirSong="";
    ImageView imgChat,imgsetting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_load_news_parallax);
        // Read before setUI and loadNews, both of which dereference it; a missing "News" extra
        // leaves it null and fails there.
        nModel = (NewsModel) getIntent().getSerializableExtra("News");
        type = getIntent().getBooleanExtra("type", false);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        radioManager = RadioManager.with(this);
        setUI();
        // Runs after setUI because it writes into the header views and web view that setUI
        // creates.
        loadNews(nModel.getId());
    }

    void loadNews(String id) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
            txtNewsHeader.setText(Html.fromHtml(nModel.getPost_title(), Html.FROM_HTML_MODE_LEGACY));
        else
            txtNewsHeader.setText(Html.fromHtml(nModel.getPost_title()));
        txtNewsHeader.setSelected(true);
        // The intent's boolean "type" flag is passed straight through as the third argument of
        // TimeAgoUtil.getTimeAgo; both branches use the same duration value.
        if (type)
            txtNewsTime.setText(TimeAgoUtil.getTimeAgo(nModel.getDuration(),getApplicationContext(),true));
        else
            txtNewsTime.setText(TimeAgoUtil.getTimeAgo(nModel.getDuration(),getApplicationContext(),false));
        webview.loadUrl(nModel.getNewsURL());
        Log.i("LOad url", nModel.getNewsURL());
        // The launcher icon shows while the thumbnail loads and stays if the load fails; the
        // target is the header image that setUI also registered as the parallax image.
        Picasso.get().load(nModel.getThumb_url())
                .placeholder(R.mipmap.ic_launcher)
                .error(R.mipmap.ic_launcher)
                .into(mImageView);
    }

    void setUI() {
        layoutSmallPlayer = findViewById(R.id.small_player);
        imgPlay = findViewById(R.id.imgSmallPlay);
        imgVideo = findViewById(R.id.imgVideo);
        txtOnAir= findViewById(R.id.txtSmplOnAir);

        // When the stream is already playing on entry, the button starts as pause and the current
        // song is fetched so the bar is not blank.
        if (MainActivity.isStreamPlaying) {
            imgPlay.setImageResource(R.mipmap.ic_pause);
            loadData(0);
        } else {
            imgPlay.setImageResource(R.mipmap.ic_play);
        }
        imgPlay.setOnClickListener(this);

        webview = findViewById(R.id.webView);
        imgNewsFirst= findViewById(R.id.imgNewsFirst);

        // Items whose type is 1 hide the first-news image; other type values leave it visible.
        if (nModel.getType()==1){
            imgNewsFirst.setVisibility(View.GONE);
        }

        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }


            // Pauses the radio stream once when the page starts loading audio or video
            @Override
            public void onLoadResource(WebView view, String url) {
                // Each of the three branches applies the same rule to a different kind of media
                // URL: act only if the stream is playing, and call playStream only on the first
                // match, then latch stopPlayer.
                if (url.contains(".mp3")) {
                    if (MainActivity.isStreamPlaying) {
                        if (!stopPlayer) {
                            playStream();
                        }
                        stopPlayer = true;
                    }
                } else if (url.contains(".mp4") || url.contains(".3gp")) {
                    if (MainActivity.isStreamPlaying) {
                        if (!stopPlayer) {
                            playStream();
                        }
                        stopPlayer = true;
                    }
                } else if(url.contains("youtube")){
                    if (MainActivity.isStreamPlaying) {
                        if (!stopPlayer) {
                            playStream();
                        }
                        stopPlayer = true;
                    }
                }
            }
        });

        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setAllowFileAccess(true);
        webview.getSettings().setDomStorageEnabled(true);
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated with no parent and then added as child 0 of the web view so the title, time and
        // image sit in front of the page content.
        View view = inflater.inflate(R.layout.listview_header, null);
        mImageView = view.findViewById(R.id.layout_header_image);
        txtNewsHeader = view.findViewById(R.id.txtNewsHeader);
        txtNewsTime= view.findViewById(R.id.txtTime);
        webview.setZoomRatio(2.0);

        webview.setParallaxImageView(mImageView);
        webview.addView(view, 0);
        layoutHeader = view.findViewById(R.id.layoutHeaderNews);
        rootLayout= view.findViewById(R.id.layoutRoot);
        // The news header block is hidden, leaving the image, title and time from the same
        // inflated view visible.
        layoutHeader.setVisibility(View.GONE);
    }

    private String getHtmlData(String text) {
        return "<html><head>"
                + "<style>img{max-width: 100%; width:auto; height: auto;}iframe{max-width: 100%; width:auto; height: auto; margin: 20px; }body { background-color: #1a0324;} p{color: #ffffff; margin: 200px 4px 10px 4px;} </style>"
                + "</head><body> <p>"
                + formatString(text)
                + " </p></body></html>";
    }

    private String getHtmlRenderData(String text) {
        return "<html><head>"
                + "<style>img{max-width: 100%; width:auto; height: auto;}iframe{max-width: 100%; width:auto; height: auto; margin: 20px; } @font-face {font-family: 'sinhala';" +
                "src: url('file:///android_asset/DroidBhashita.ttf');}body { background-color: #1a0324; font-family: 'sinhala';} p{color: #ffffff; margin: 200px 4px 10px 4px; font-family: 'sinhala';} </style>"
                + "</head><body> <p>"
                + formatString(text)
                + " </p></body></html>";
    }

    String formatString(String value) {
        return value.replace("\n", "<br>");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View v) {
        // The icon is switched before the toggle from the current flag, so it shows the expected
        // state at once; the later playback status event sets the flag and icon to the real state.
        if (v == imgPlay) {
            // Clearing the latch only when starting the stream lets the next media load on the
            // page pause it again.
            if (!MainActivity.isStreamPlaying) {
                stopPlayer = false;
            }

            if (MainActivity.isStreamPlaying) {
                imgPlay.setImageResource(R.mipmap.ic_play);
            } else {
                imgPlay.setImageResource(R.mipmap.ic_pause);
            }
            playStream();
        }
    }

    private void playStream() {
        // The stream URL comes from a saved preference, falling back to the bundled default URL
        // when none is stored.
        radioManager.playOrPause(Controller.getPrefVal(R.string.pref_channel_streamingUrlMedium, getApplicationContext(), getResources().getString(R.string.w_stream_audio_url)));
        // Refreshes the on-air text after every toggle, whether the stream is starting or
        // stopping.
        loadData(0);
    }

    /**
     * The type argument only controls whether setData writes the on-air text view; every call
     * shown here passes 0, so the text is always updated.
     */
    void loadData(final int type) {
        // Builds a GET query from the service base URL plus the access token and the saved
        // channel, language and user ids, with "0", "2" and "0" used when those preferences are
        // unset.
        VolleyUtils.stringRequest(Request.Method.GET,
                Controller.getwServiceURL(getApplicationContext()) + getResources().getString(R.string.ser_get_current_song)
                        + "?accessToken=" + Controller.getAccessToken()
                        + "&channelId=" + Controller.getPrefVal(R.string.pref_channel_id, getApplicationContext(), "0")
                        + "&languageId=" + Controller.getPrefVal(R.string.pref_lang_id, getApplicationContext(), "2")
                        + "&userId=" + Controller.getPrefVal(R.string.pref_user_id, getApplicationContext(), "0"), new VolleyResponseListener() {
                    @Override
                    public void onError(Object message) {
                        Log.i("Response Error", "Alex");
                    }

                    @Override
                    public void onResponse(Object response) {
                        String jResponse = (String) response;
                        Log.i("Response Success", jResponse);
                        // Only a successful response reaches setData; on error the on-air text and
                        // onAirSong keep their previous values.
                        setData(jResponse, type);
                    }
                });
    }

    void setData(String response, int type){
        Log.i("Activty Timer", "timerrr");
        try {
            JSONObject jsonobj = new JSONObject(response);
            // Only the first playlist item is used; an empty or missing array throws
            // JSONException, which the catch below swallows, leaving the text unchanged.
            JSONArray nJsonArray = jsonobj.getJSONArray("ConsolePlayListItems");
            JSONObject nJsonobj = nJsonArray.getJSONObject(0);
            JSONArray nArtistArray = nJsonobj.getJSONArray("ArtistInfo");
            String artist = "";
            // Each artist name is followed by a space, so artists "A" and "B" give "A B ", and
            // with title "T", album "X" and film "Y" the line becomes "T A B  X Y" with a double
            // space.
            for (int i = 0; i < nArtistArray.length(); i++) {
                JSONObject mItem = nArtistArray.getJSONObject(i);
                artist = artist + mItem.getString("ArtistName") + " ";
            }
            String album = nJsonobj.getString("Album");
            String film = nJsonobj.getString("Film");
            // Stored before the type check, so onAirSong is updated even when the text view is
            // not.
            onAirSong=nJsonobj.getString("Title") + " " +
                    artist + " " + album + " " + film;

            if (type==0)
            txtOnAir.setText(nJsonobj.getString("Title") + " " +
                    artist + " " + album + " " + film);


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Receives playback status strings posted on the default EventBus; only while registered
     * between onStart and onStop, so changes made while this screen is hidden do not update its
     * icon.
     */
    @Subscribe
    public void onEvent(final String status) {
        // Only PLAYING sets the shared flag to true; IDLE, STOPPED and PAUSED all clear it and
        // show the play icon, and any other string is ignored.
        switch (status) {
            case "PlaybackStatus_IDLE":
                MainActivity.isStreamPlaying = false;
                imgPlay.setImageResource(R.mipmap.ic_play);
                break;
            case "PlaybackStatus_PLAYING":
                MainActivity.isStreamPlaying = true;
                imgPlay.setImageResource(R.mipmap.ic_pause);
                break;
            case "PlaybackStatus_STOPPED":
                MainActivity.isStreamPlaying = false;
                imgPlay.setImageResource(R.mipmap.ic_play);
                break;
            case "PlaybackStatus_PAUSED":
                MainActivity.isStreamPlaying = false;
                imgPlay.setImageResource(R.mipmap.ic_play);
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop so the activity is never registered twice across
        // start and stop cycles.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}

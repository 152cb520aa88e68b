/*
 * Drives the main radio player screen: it shows the on-air program, the song on air or one browsed
 * with the next and previous arrows, a ticker of top-story titles, and buttons for play or pause,
 * notifications, sharing, messaging and calling. Each piece of data comes from a GET request whose
 * URL is built from stored preferences, and each response is parsed from JSON and written straight
 * into the views. A one-shot ten-second Timer posts to mHandler, which either reloads the on-air
 * song or first ends a browse through type 2, and each loaded song arms that timer again, so the
 * refresh rolls on. The parsers fill shared fields such as progID, songId, artistList and
 * shownSongName, which the click handlers and dialogs read later.
 */
package com.obladex.shakthi.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BlurMaskFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.obladex.shakthi.Controller;
import com.obladex.shakthi.LoadNotificationActivity;
import com.obladex.shakthi.MainActivity;
import com.obladex.shakthi.R;
import com.obladex.shakthi.adapter.NotificationAdapter;
import com.obladex.shakthi.adapter.SimplePagerAdapter;
import com.obladex.shakthi.model.ArtistModel;
import com.obladex.shakthi.model.NotificationModel;
import com.obladex.shakthi.model.PagerModel;
import com.obladex.shakthi.myvolley.VolleyResponseListener;
import com.obladex.shakthi.myvolley.VolleyUtils;
import com.obladex.shakthi.player.RadioManager;
import com.obladex.shakthi.utils.ArtistPopupDialog;
import com.obladex.shakthi.utils.CircleTransform;
import com.obladex.shakthi.utils.CustomToast;
import com.obladex.shakthi.utils.LoginDialog;
import com.obladex.shakthi.utils.ServiceCommon;
import com.ravindu1024.indicatorlib.ViewPagerIndicator;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that acts as the single click listener for its arrows, artist image and bottom buttons;
 * onClick tells them apart by comparing view identity.
 */
public class PlayerFragment extends Fragment implements View.OnClickListener {
    ImageView imgA1, imgNext, imgPrevious;
    /**
     * Static so the static setPlayerView can change the play icon without an instance; it holds
     * the view assigned by the latest setUI call.
     */
    static ImageView imgMpPlay;
    ImageView imgOnAir, imgOnAirFollowStatus;
    TextView txtProgTime, txtProgName, txtDjnames, txtRating, txtSongName, txtSongArtist, txtSongAlbum, txtOnAirCount, txtArtistCount, txtCurrent, txtMPL_topstories;
    RelativeLayout layoutNotification, layoutMessage, layoutPlay, layoutShare, layoutCallSMS;
    Dialog dialog,commonPopupDialog;
    ViewPager pager;
    ViewPagerIndicator indicator;
    Timer timer,playTimer;
    /**
     * Created on each artist-image click; while isArtistOpen is true, setOnAirData pushes every
     * newly loaded song into it.
     */
    static ArtistPopupDialog artistPopupDialog;
    TelephonyManager telephonyManager;
    /**
     * songName is filled only from on-air (type 0) responses and is what the rating dialog shows;
     * shownSongName is whatever item was loaded last.
     */
    String currentProgName, songName, showName, nextSongName, shownSongName, strAlbumName, albumImgUrl, currentSongName = "",noOfFollowersDes = "";
    RadioManager radioManager;
    /**
     * songId and consolePlayListId come only from on-air responses, so a rating submitted while
     * browsing still targets the song on air.
     */
    int consolePlayListId = 0, progID = 0, songId = 0,isNext = 1;
    ArrayList<ArtistModel> artistList = new ArrayList<>();
    /**
     * isNextOn is true while a next or previous item is shown in place of the on-air one; mHandler
     * reads it to decide what the next tick does.
     */
    boolean isNextOn = false,isArtistOpen = false,isStreamingStart = false;
    /**
     * showRating and songRating are the values reported by the server; programRate and songRate
     * hold what the user picked in the rating dialog and start at 0.0.
     */
    double showRating, songRating,programRate = 0.0,songRate = 0.0;
    PhoneStateListener listener;
    private int onAirProID = 0;
    /**
     * Follow state of the on-air program, replaced by the server value on every home-data load and
     * flipped locally when the follow icon is tapped.
     */
    private boolean onAirStatus = false;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the fragment, so the
     * TimerTask, which runs on the Timer's own thread, posts here instead of touching views
     * itself.
     */
    public Handler mHandler = new Handler() {
        public void handleMessage(final Message msg) {

                // Trace of a browse: Next loads the next item, which sets isNextOn and arms the
                // timer; ten seconds later this branch sends type 2, which clears the flag and
                // arms the timer again; ten seconds after that the first branch resets the arrows
                // and reloads the on-air song, so a browsed item stays about twenty seconds.
                if(!isNextOn)
                {
                    imgNext.setEnabled(true);
                    imgNext.setImageResource(R.mipmap.ic_next_arrow);
                    imgPrevious.setImageResource(R.mipmap.ic_previous_arrow_disable);
                    imgPrevious.setEnabled(false);
                    loadOnAirData(0);
                }
                else {
                    loadOnAirData(2);
                }
        }
    };

    /**
     * Fed by startPlayer after its 400 ms delay; it clicks play only while nothing is playing, so
     * it can start the stream but never pauses it, even though playOrPause toggles.
     */
    public Handler playHandler = new Handler() {
        public void handleMessage(final Message msg) {

           if(!MainActivity.isStreamPlaying)
           {
               // performClick runs the same onClick path as a real tap, which ends in playStream.
               layoutPlay.performClick();
           }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_main_player, container, false);
        // Stored here because playStream uses it on every tap of the play button.
        radioManager = RadioManager.with(getActivity());
        setUI(view);
        return view;
    }

    void setUI(View view) {
        imgPrevious = view.findViewById(R.id.imgMplPrevious);
        imgNext = view.findViewById(R.id.imgMplNext);
        imgA1 = view.findViewById(R.id.imgA1);
        imgMpPlay = view.findViewById(R.id.imgMpPlay);

        // Sets the icon from the global flag when the view is built; setPlayerView keeps it in
        // step after that.
        if (MainActivity.isStreamPlaying) {
            imgMpPlay.setImageResource(R.mipmap.ic_pause);
        } else {
            imgMpPlay.setImageResource(R.mipmap.ic_play);
        }

        txtSongName = view.findViewById(R.id.txtMplSongaName);
        txtSongArtist = view.findViewById(R.id.txtMplSongaArtist);
        txtSongAlbum = view.findViewById(R.id.txtMplSongaAlbum);
        txtProgName = view.findViewById(R.id.txtMPLProgName);
        txtDjnames = view.findViewById(R.id.txtMplDjNames);
        txtProgTime = view.findViewById(R.id.txtMPLTime);

        // A TextView with marquee ellipsizing scrolls only while it is selected, so these long
        // names scroll.
        txtDjnames.setSelected(true);
        txtProgName.setSelected(true);

        txtMPL_topstories = view.findViewById(R.id.txtMPL_topstories);
        txtCurrent = view.findViewById(R.id.txtMPL_onAir);
        txtArtistCount = view.findViewById(R.id.txtMPL_artistCount);

        layoutNotification = view.findViewById(R.id.layoutNotification);
        layoutMessage = view.findViewById(R.id.layoutMessage);
        layoutPlay = view.findViewById(R.id.layoutPlay);
        layoutShare = view.findViewById(R.id.layoutShare);
        layoutCallSMS = view.findViewById(R.id.layoutCallSMS);


        // Volley hands back responses on the main thread after setUI returns, so every view below
        // is assigned before any response reaches setOnAirData.
        loadOnAirData(0);

        imgNext.setOnClickListener(this);
        imgPrevious.setOnClickListener(this);
        imgA1.setOnClickListener(this);

        layoutNotification.setOnClickListener(this);
        layoutMessage.setOnClickListener(this);
        layoutPlay.setOnClickListener(this);
        layoutShare.setOnClickListener(this);
        layoutCallSMS.setOnClickListener(this);

        imgOnAir = view.findViewById(R.id.imgMplOnAir);

        // Type 1 builds the pager as well. Its response is handled only after this method ends, so
        // pager and indicator, assigned just below, are already set by then.
        loadHomeData(1);

        pager = view.findViewById(R.id.pager);
        indicator = view.findViewById(R.id.pager_indicator);
        // The ticker load needs txtMPL_topstories, which was assigned above.
        loadTopStories();
    }

    void loadOnAirData(final int type) {
        // getResources and the preference reads need an attached activity, so a tick that fires
        // after the fragment has left does nothing at all.
        if (isAdded() && getActivity() != null) {
            String serURL;

            /**
             * Indicator Param:
             * 0 - Current Song
             * 1 - Next Song
             * -1 - Previous Song
             * 2 - Delay 10 sec call to update current song
             */

            serURL = Controller.getwServiceURL(getActivity().getApplicationContext()) + getResources().getString(R.string.ser_get_current_song) + "?accessToken=" + Controller.getAccessToken()
                    + "&channelId=" + Controller.getPrefVal(R.string.pref_channel_id, getActivity(), "1")
                    + "&userId=" + Controller.getPrefVal(R.string.pref_user_id, getActivity(), "0");

            // Each branch replaces the default URL with one that adds languageId (default "2").
            // Channel defaults to "1" and user to "0". Any type other than 0, 1, -1 or 2 is sent
            // with the default URL, which has no languageId.
            if (type == 0) {
                serURL = Controller.getwServiceURL(getActivity()) + getResources().getString(R.string.ser_get_current_song) + "?accessToken=" + Controller.getAccessToken()
                        + "&channelId=" + Controller.getPrefVal(R.string.pref_channel_id, getActivity(), "1")
                        + "&languageId=" + Controller.getPrefVal(R.string.pref_lang_id, getActivity(), "2")
                        + "&userId=" + Controller.getPrefVal(R.string.pref_user_id, getActivity(), "0");
            } else if (type == 1) {
                serURL = Controller.getwServiceURL(getActivity()) + getResources().getString(R.string.ser_get_next_song) + "?accessToken=" + Controller.getAccessToken()
                        + "&channelId=" + Controller.getPrefVal(R.string.pref_channel_id, getActivity(), "1")
                        + "&languageId=" + Controller.getPrefVal(R.string.pref_lang_id, getActivity(), "2")
                        + "&userId=" + Controller.getPrefVal(R.string.pref_user_id, getActivity(), "0");

            } else if (type == -1) {
                serURL = Controller.getwServiceURL(getActivity()) + getResources().getString(R.string.ser_get_previous_song) + "?accessToken=" + Controller.getAccessToken()
                        + "&channelId=" + Controller.getPrefVal(R.string.pref_channel_id, getActivity(), "1")
                        + "&languageId=" + Controller.getPrefVal(R.string.pref_lang_id, getActivity(), "2")
                        + "&userId=" + Controller.getPrefVal(R.string.pref_user_id, getActivity(), "0");

            } else if (type == 2) {
                // Clearing the flag here makes the tick after this one take the reload branch in
                // mHandler.
                isNextOn = false;
            }


            // Type 2 sends no request and only schedules the next tick. An arrow click fetches
            // even while a browsed song is shown, so Previous works right after Next.
            if (type != 2) {

                VolleyUtils.stringRequest(Request.Method.GET, serURL, new VolleyResponseListener() {
                    @Override
                    public void onError(Object message) {
                        // A failure is only logged; the views keep the last loaded song and the
                        // arrow states set in onClick.
                        Log.i("Response Error", "Marlow");
                    }

                    @Override
                    public void onResponse(Object response) {
                        String respo = (String) response;
                        Log.i("Response Success", respo);
                        // a reply after the fragment has left has no resources to show with
                        if (isAdded()) {
                            setOnAirData(respo, type);
                        }
                    }
                });
            } else {
                setTimeInterval();
            }
        }
    }

    /**
     * Reads the first entry of ConsolePlayListItems. A missing key or an empty array throws
     * JSONException, which is caught at the end. If it happens before a type branch runs, no
     * refresh is armed, so the rolling refresh stops until onStart or a tap starts it again.
     */
    void setOnAirData(String response, int type) {
        try {
            JSONObject jObj = new JSONObject(response);
            JSONArray jArray = jObj.getJSONArray("ConsolePlayListItems");
            JSONObject jItem = jArray.getJSONObject(0);
            JSONArray jArrayArtistInfo = jItem.getJSONArray("ArtistInfo");

            // Only this branch stores the ids and title used for rating, and it resets the arrows
            // and the label to the on-air state.
            if (type == 0)// Current song response
            {
                Log.i("Frgment Timer", "timerrr");
                isNextOn = false;
                consolePlayListId = jItem.getInt("ConsolePlayListId");
                songRating = jItem.getDouble("rating");
                songName = jItem.getString("Title");
                songId = jItem.getInt("SongId");
                txtCurrent.setBackgroundResource(R.drawable.draw_on_air);
                txtCurrent.setText(getResources().getString(R.string.lbl_mpl_on_air));
                imgNext.setImageResource(R.mipmap.ic_next_arrow);
                imgPrevious.setImageResource(R.mipmap.ic_previous_arrow_disable);
                imgPrevious.setEnabled(false);

                setTimeInterval();
            }
            else if (type == 1)// Next Song Response
            {
                // isNextOn stays true so the next tick goes through type 2 instead of reloading
                // right away.
                isNextOn = true;
                txtCurrent.setBackgroundResource(R.drawable.draw_up_next);
                txtCurrent.setText(getResources().getString(R.string.lbl_mpl_next));
                setTimeInterval();
            }
            else if (type == -1)// Previous Song Response
            {
                // Previous counts as browsing too, so it sets the same flag as Next and only its
                // label differs.
                isNextOn = true;
                txtCurrent.setBackgroundResource(R.drawable.draw_later);
                txtCurrent.setText(getResources().getString(R.string.lbl_mpl_previous));
                setTimeInterval();
            }

            // Rebuilt on every load because the artist popup and the imgA1 click read this list
            // for the item shown now.
            artistList.clear();
            String strArtistName = "";

            if (jArrayArtistInfo.length() > 0) {
                for (int i = 0; i < jArrayArtistInfo.length(); i++) {

                    JSONObject jobj = jArrayArtistInfo.getJSONObject(i);

                    // Names are joined with ", ": artists A, B and C give "A, B, C".
                    if (i == 0) {
                        strArtistName += jobj.getString("ArtistName");

                    } else {
                        strArtistName += ", " + jobj.getString("ArtistName");

                    }

                    ArtistModel artModel = new ArtistModel(jobj.getInt("ArtistId"), jobj.getString("ArtistName"), jobj.getString("ArtistImageUrl"));
                    artistList.add(artModel);
                }

                if (artistList.size() > 1) {
                    // This counts the artists after the first one, whose picture goes into imgA1:
                    // three artists give "2".
                    int listCount = artistList.size() - 1;
                    txtArtistCount.setText(listCount + "");
                    txtArtistCount.setVisibility(View.GONE);
                } else {
                    txtArtistCount.setVisibility(View.GONE);
                }
            }

            // With an empty ArtistInfo array the name stays empty and the artist line is hidden.
            if (strArtistName.isEmpty()) {
                txtSongArtist.setVisibility(View.GONE);
            } else {
                txtSongArtist.setVisibility(View.VISIBLE);
            }

            // AlbumInfo is required; if it is missing, the method throws before the song title is
            // written.
            JSONObject jobjAlbumInfo = jItem.getJSONObject("AlbumInfo");

            strAlbumName = jobjAlbumInfo.getString("AlbumName");
            albumImgUrl = jobjAlbumInfo.getString("AlbumCoverImage");

            if (strAlbumName.isEmpty()) {
                txtSongAlbum.setVisibility(View.GONE);
            } else {
                txtSongAlbum.setVisibility(View.VISIBLE);
            }

            // shownSongName holds the title of whichever item was loaded last: current, next or
            // previous.
            shownSongName = jItem.getString("Title");
            // Keeps an open artist popup showing the item that is now on screen.
            if (isArtistOpen) {
                artistPopupDialog.refreshList(artistList, shownSongName, strAlbumName, albumImgUrl);
            }

            txtSongName.setText(shownSongName);
            txtSongArtist.setText(strArtistName);
            txtSongAlbum.setText(strAlbumName);

            txtSongName.setSelected(true);
            txtSongArtist.setSelected(true);
            txtSongAlbum.setSelected(true);

            // The first artist's picture is loaded into imgA1 with a circular crop, and the
            // default artist icon shows while loading and on error. With no artists, imgA1 keeps
            // its last image.
            if (jArrayArtistInfo.length() > 0) {
                String imageUrl = jArrayArtistInfo.getJSONObject(0).getString("ArtistImageUrl");
                Picasso.get()
                        .load(imageUrl)
                        .placeholder(R.mipmap.ic_default_artist)
                        .error(R.mipmap.ic_default_artist)
                        .transform(new CircleTransform())
                        .into(imgA1);
            }

            // A CutID of 0 puts the live icon on imgA1 in place of the artist picture.
            if(jItem.getInt("CutID")==0)
            {
                imgA1.setImageResource(R.mipmap.ic_live);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        if (view == imgNext) {
            // The arrows switch at once, without waiting for the reply, so the user steps one item
            // at a time: after Next only Previous is enabled, and after Previous only Next.
            loadOnAirData(1);

            imgNext.setEnabled(false);
            imgNext.setImageResource(R.mipmap.ic_next_arrow_disable);
            imgPrevious.setEnabled(true);
            imgPrevious.setImageResource(R.mipmap.ic_previous_arrow);
        } else if (view == imgPrevious) {
            loadOnAirData(-1);
            imgPrevious.setEnabled(false);
            imgPrevious.setImageResource(R.mipmap.ic_previous_arrow_disable);
            imgNext.setEnabled(true);
            imgNext.setImageResource(R.mipmap.ic_next_arrow);

        } else if (view == layoutNotification) {
            // Always asks for the first page of notifications.
            loadNotificationList(1);
        } else if (view == layoutMessage) {
            try {
                // startActivity throws ActivityNotFoundException when no installed app handles the
                // app-specific page URI, and the catch then opens the same page as a web link.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + "219709311383725")));
            } catch (Exception e) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.facebook.com/" + "219709311383725")));
            }
        } else if (view == layoutPlay) {
            playStream();
        } else if (view == layoutShare) {
            // The text uses the program name from the last home-data load and the app link, and
            // goes to whichever app handles ACTION_SEND with plain text.
            String shareMsg = "I am listening " + currentProgName + " on " + getString(R.string.app_name)
                    + ". Download the app from below link. " + getResources().getString(R.string.app_url);
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);
            shareIntent.setType("text/plain");
            startActivity(shareIntent);
        } else if (view == layoutCallSMS) {
            callDialogPopup();
        } else if (view == imgOnAirFollowStatus) {
            // Following needs the logged-in preference set to "1"; otherwise a login dialog is
            // shown and nothing is sent.
            if (!Controller.getPrefVal(R.string.pref_is_user_logged, getActivity(), "0").equals("1")) {
                LoginDialog loginDialog = new LoginDialog(getActivity());
                loginDialog.showDialog();
            } else {
                // The icon and onAirStatus flip before the service call, and the type 2 reload
                // afterwards replaces onAirStatus with the server's FollowingStatus.
                if (!onAirStatus) {
                    onAirStatus = true;
                    imgOnAirFollowStatus.setBackgroundResource(R.mipmap.ic_prg_following);
                    ServiceCommon.followProgram(getActivity(), progID, 1);
                } else if (onAirStatus == true) {
                    onAirStatus = false;
                    imgOnAirFollowStatus.setBackgroundResource(R.mipmap.ic_prg_follow);
                    ServiceCommon.followProgram(getActivity(), progID, 0);
                }
                loadHomeData(2);
            }
        } else if (view == imgA1) {
            Log.i("LISt Size", "" + artistList.size());
            // The popup opens only after a load has filled artistList. Since onClick already runs
            // on the UI thread, runOnUiThread runs the block at once.
            if (artistList.size() > 0) {
                if(getActivity()!=null)
                {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isArtistOpen = true;
                            artistPopupDialog = new ArtistPopupDialog(getActivity());
                            artistPopupDialog.showDialog(artistList, shownSongName, strAlbumName, albumImgUrl);
                        }
                    });
                }
            }
        }
    }

    /**
     * Any rating dialog still open is dismissed first, so at most one exists. It shows the server
     * ratings of the on-air program and the on-air song, the one from the last type 0 load.
     */
    void popupRating() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setTitle(null);
        dialog.setContentView(R.layout.dialog_commercial_popup);
        dialog.setCancelable(true);
        TextView txtTitle = dialog.findViewById(R.id.txtTitle);
        ImageView imgClose = dialog.findViewById(R.id.imgClose);

        TextView txt_mpup_show_value = dialog.findViewById(R.id.txt_mpup_show_value);
        TextView txt_mpup_show_name = dialog.findViewById(R.id.txt_mpup_show_name);
        TextView txt_mpup_song_value = dialog.findViewById(R.id.txt_mpup_song_value);
        TextView txt_mpup_song_name = dialog.findViewById(R.id.txt_mpup_song_name);
        TextView txtMpupSubmit = dialog.findViewById(R.id.txtMpupSubmit);

        RatingBar ratingBarShow = dialog.findViewById(R.id.ratingBarShow);
        RatingBar ratingBarSong = dialog.findViewById(R.id.ratingBarSong);

        txt_mpup_show_value.setText(showRating + "");
        txt_mpup_song_value.setText(songRating + "");
        txt_mpup_show_name.setText(currentProgName);
        txt_mpup_song_name.setText(songName);


        ratingBarShow.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Only positive ratings are kept, so clearing a bar leaves the last positive
                // choice, or 0.0 if none was made.
                if (ratingBar.getRating() > 0) {
                    programRate = ratingBar.getRating();
                    ratingBar.setRating(rating);
                }
            }
        });

        ratingBarSong.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                if (ratingBar.getRating() > 0) {
                    songRate = ratingBar.getRating();
                    ratingBar.setRating(rating);
                }
            }
        });

        txtMpupSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends two separate requests, one for the program and one for the song. Each
                // successful one triggers its own home-data reload.
                updateRating(progID,programRate,1);
                updateRating(songId,songRate,2);
                dialog.dismiss();
            }
        });

        txtTitle.setText("Show & Song Rating");
        // Places the dialog at the bottom of the screen.
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.setCancelable(true);
        dialog.setTitle("Show & Song Rating");
        dialog.show();
    }

    /**
     * Type 1 also builds the pager, and type 2 only refreshes the program views and follow state.
     * There is no isAdded check here, so callers must run it while the fragment is attached.
     */
    void loadHomeData(final int type) {
        String serURL = Controller.getwServiceURL(getActivity().getApplicationContext()) + getResources().getString(R.string.ser_get_home_info) + "?accessToken=" + Controller.getAccessToken()
                + "&channelId=" + Controller.getPrefVal(R.string.pref_channel_id, getActivity(), "1")
                + "&languageId=" + Controller.getPrefVal(R.string.pref_lang_id, getActivity(), "2")
                + "&userId=" + Controller.getPrefVal(R.string.pref_user_id, getActivity(), "0");

        // The progress dialog is closed in both callbacks. Each call keeps its own, so a second
        // call before the first finishes leaves none open.
        final ProgressDialog pd = ProgressDialog.show(getActivity(), "", "Loading...");
        pd.show();

        // The reply goes to setHomeData without an attachment check, unlike the on-air loader.
        VolleyUtils.stringRequest(Request.Method.GET, serURL, new VolleyResponseListener() {
            @Override
            public void onError(Object message) {
                pd.dismiss();
                Log.i("Response Error", "Marlow");
            }

            @Override
            public void onResponse(Object response) {
                String respo = (String) response;
                Log.i("Response Success", respo);
                pd.dismiss();
                setHomeData(respo, type);
            }
        });
    }

    /**
     * Expects Programs to hold at least three entries, in the order on air, up next and later,
     * each with a ProgramImageUrlList of at least three URLs. The third URL is read for the on-air
     * and the later programs. A shorter response throws after the fields already set, and the
     * pager is then not built.
     */
    void setHomeData(String response, int type) {
        try {
            JSONObject jobj = new JSONObject(response);
            JSONArray jArray = jobj.getJSONArray("Programs");
            JSONObject jProgItem = jArray.getJSONObject(0);

            currentProgName = jProgItem.getString("ProgramTitle");
            progID = jProgItem.getInt("ProgramId");

            txtProgTime.setText(jProgItem.getString("Period"));
            txtProgName.setText(currentProgName);
            txtDjnames.setText(jProgItem.getString("Djs"));
            JSONArray jArrayImageUrl = jProgItem.getJSONArray("ProgramImageUrlList");
            // The third URL in the list is the one used for the on-air picture.
            String imageUrlOnair = jArrayImageUrl.getString(2);



            // An empty URL leaves the current picture in place instead of starting a Picasso load.
            if (imageUrlOnair != null && imageUrlOnair.length() > 0) {
                Picasso.get()
                        .load(imageUrlOnair)
                        .placeholder(R.mipmap.bg_default_program)
                        .error(R.mipmap.bg_default_program)
                        .into(imgOnAir);
            }

            onAirProID = jProgItem.getInt("ProgramId");
            // The server's follow state replaces the local toggle from onClick.
            onAirStatus = jProgItem.getBoolean("FollowingStatus");
            showRating = jProgItem.getDouble("ProgramRating");

            JSONObject jProgItemUpNext = jArray.getJSONObject(1);
            JSONArray jArrayImageUrlUpNext = jProgItemUpNext.getJSONArray("ProgramImageUrlList");

            JSONObject jProgItemLater = jArray.getJSONObject(2);
            JSONArray jArrayImageUrlLater = jProgItemLater.getJSONArray("ProgramImageUrlList");
            String imageUrlLater = jArrayImageUrlLater.getString(2);


            // Three pages in this order: the channel description from preferences (default
            // "About"), then the up-next and later programs passed as their raw JSON text.
            if (type == 1) {
                if(getActivity()!=null) {
                    ArrayList<PagerModel> modelList = new ArrayList<>();
                    PagerModel iPage = new PagerModel(1, 1, Controller.getPrefVal(R.string.pref_channel_description, getActivity(), "About"));
                    PagerModel iPageUpNext = new PagerModel(2, 2, jProgItemUpNext.toString());
                    PagerModel iPageLater = new PagerModel(3, 2, jProgItemLater.toString());
                    modelList.add(iPage);
                    modelList.add(iPageUpNext);
                    modelList.add(iPageLater);

                    SimplePagerAdapter pagerAdapter = new SimplePagerAdapter(getActivity(), modelList);
                    // An adapter is attached only while the pager has none.
                    if (pager.getAdapter() == null) {
                        pager.setAdapter(pagerAdapter);
                    }

                    if (pager != null) {
                        indicator.setPager(pager);
                    }

                    pagerAdapter.notifyDataSetChanged();
                    // Each type 1 load returns the pager to its first page.
                    pager.setCurrentItem(0);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // The refresh tick that onStop cancelled runs now (before the first load, timer is null).
        if (timer != null)
            mHandler.obtainMessage(1).sendToTarget();
    }

    @Override
    public void onStop() {
        // Cancelling a Timer discards its pending task, so no refresh or auto-play tick fires
        // while the fragment is stopped.
        super.onStop();
        if (timer != null)
            timer.cancel();

        if (playTimer != null)
            playTimer.cancel();

    }

    private void playStream() {
        // Toggles playback of the stream URL stored in preferences, or of the resource default
        // when none is stored.
        radioManager.playOrPause(Controller.getPrefVal(R.string.pref_channel_streamingUrlMedium, getActivity().getApplicationContext(), getResources().getString(R.string.w_stream_audio_url)));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Single ten-second delay, not a repeating one. Each loaded response calls this again, so the
     * refresh keeps going only while responses keep arriving. Every call cancels the Timer before
     * it and makes a new one, so one refresh is pending however often the arrows are tapped.
     */
    void setTimeInterval() {
        if (timer != null)
            timer.cancel();
        timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                mHandler.obtainMessage(1).sendToTarget();
            }
        };
        timer.schedule(timerTask, 10000);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Delays the auto-play check by 400 ms through playHandler; onStop cancels it if it has not
     * fired yet.
     */
    void startPlayer() {
        playTimer = new Timer();
        TimerTask tTask = new TimerTask() {
            @Override
            public void run() {
                playHandler.obtainMessage(2).sendToTarget();
            }
        };
        playTimer.schedule(tTask, 400);
    }

    void updateRating(int songAndProgID, double ratingValue,int ratingType)
    {
        // The first URL applies only when ratingType is neither 1 nor 2. Both branches add channel
        // (default "0") and language. The program branch reads progID, the same value popupRating
        // passes in.
        String serURL = Controller.getwServiceURL(getActivity().getApplicationContext()) + getResources().getString(R.string.ser_get_SetProgramRating) + "?accessToken=" + Controller.getAccessToken()
                + "&userId=" + Controller.getPrefVal(R.string.pref_user_id, getActivity(), "0")
                + "&programId="+songAndProgID+"&ratingValue="+ratingValue;

        if(ratingType == 1)
        {
            serURL = Controller.getwServiceURL(getActivity()) + getResources().getString(R.string.ser_get_SetProgramRating) + "?accessToken=" + Controller.getAccessToken()
                    + "&channelId=" + Controller.getPrefVal(R.string.pref_channel_id, getActivity(), "0")
                    + "&languageId=" + Controller.getPrefVal(R.string.pref_lang_id, getActivity(), "2")
                    + "&userId=" + Controller.getPrefVal(R.string.pref_user_id, getActivity(), "0")
                    + "&programId="+progID+"&ratingValue="+ratingValue;

        }else if(ratingType == 2)
        {
            serURL = Controller.getwServiceURL(getActivity()) + getResources().getString(R.string.ser_get_SetSongRating) + "?accessToken=" + Controller.getAccessToken()
                    + "&channelId=" + Controller.getPrefVal(R.string.pref_channel_id, getActivity(), "0")
                    + "&languageId=" + Controller.getPrefVal(R.string.pref_lang_id, getActivity(), "2")
                    + "&userId=" + Controller.getPrefVal(R.string.pref_user_id, getActivity(), "0")
                    + "&songId="+songAndProgID+"&ratingValue="+ratingValue;

        }


        VolleyUtils.stringRequest(Request.Method.GET, serURL, new VolleyResponseListener() {
            @Override
            public void onError(Object message) {
                Log.i("Response Error", "Marlow");
            }

            @Override
            public void onResponse(Object response) {
                String respo = (String) response;
                Log.i("Response Success", respo);
                // Reloads the program data with type 2, so the views are refreshed and the pager
                // is not rebuilt.
                loadHomeData(2);
            }
        });
    }

    void setRateBarValue(int type, String respo)
    {
        // Acts only for type 1, and reads ProgramRating only when ResultStatus is 1. A missing key
        // is caught and printed.
        if(type == 1)
        {
        try {
            JSONObject jobj = new JSONObject(respo);
            int resultStatus = jobj.getInt("ResultStatus");
            if(resultStatus == 1)
            {
                jobj.getJSONObject("MPRatingResult").getDouble("ProgramRating");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }}
    }

    void applyTextviewBlurMaskFilter(TextView tv, BlurMaskFilter.Blur style) {
        // Blur radius of 3 pixels. A BlurMaskFilter is not drawn on hardware-accelerated layers,
        // so the view is switched to a software layer first.
        BlurMaskFilter blurMaskFilter = new BlurMaskFilter(3, style);
        tv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        tv.getPaint().setMaskFilter(blurMaskFilter);
    }

    void loadTopStories()
    {
        // The feed URL comes from preferences. On error the ticker keeps its layout text.
        String url = Controller.getPrefVal(R.string.pref_channel_topStoriesUrl, getActivity(), "");
        VolleyUtils.make_jObjRequest(url, null, new VolleyResponseListener() {
            @Override
            public void onError(Object message) {

            }

            @Override
            public void onResponse(Object res) {
                try {
                    JSONObject jResponse = (JSONObject) res;
                    // posts is read before the status check, so a reply without it throws even if
                    // the status is not "ok".
                    JSONArray jTitleArray = jResponse.getJSONArray("posts");
                    String titleTexts = "";
                    if (jResponse.getString("status").equals("ok")) {

                        if (jTitleArray.length() > 0) {
                            // Show at most three titles in the ticker
                            int counts = jTitleArray.length() <= 3?jTitleArray.length():3;
                            for (int j = 0; j < counts; j++) {
                                JSONObject jTitleItem = jTitleArray.getJSONObject(j);
                                // Titles are joined with a tab-and-space separator, and a third
                                // title is appended once more: A, B and C give "A sep B sep C sep
                                // C", where sep is the separator.
                                titleTexts += jTitleItem.getString("title") + " \t\t       ";
                                if (j == 2)
                                    titleTexts += jTitleItem.getString("title");
                            }
                            txtMPL_topstories.setText(titleTexts);
                            // Selected so the marquee scrolls.
                            txtMPL_topstories.setSelected(true);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    void callDialogPopup() {
        commonPopupDialog = new Dialog(getActivity());
        // A transparent window background lets the layout's own background shape show.
        commonPopupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        commonPopupDialog.setContentView(R.layout.dialog_callsms);

        TextView txtCall = commonPopupDialog.findViewById(R.id.txtCall);
        TextView txtSms = commonPopupDialog.findViewById(R.id.txtSMS);
        TextView txtWhatsapp = commonPopupDialog.findViewById(R.id.txtWhatsapp);
        TextView txtCallCancel = commonPopupDialog.findViewById(R.id.txtCallCancel);

        txtCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                commonPopupDialog.dismiss();
                // ACTION_DIAL opens the dialer with the number filled in and places no call, so no
                // call permission is needed. The number comes from preferences, default "101".
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse("tel:" + Controller.getPrefVal(R.string.pref_telephone, getActivity(), "101")));
                // With no dialer installed the tap does nothing.
                if (callIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(callIntent);
                }
            }
        });
        txtSms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                commonPopupDialog.dismiss();
                // The SMS link and the chat link both use the short-code preference, and sms_body
                // starts empty.
                Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + Controller.getPrefVal(R.string.pref_sms_shortcode, getActivity(), "101")));
                sendIntent.putExtra("sms_body", "");
                startActivity(sendIntent);
            }
        });
        txtWhatsapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                commonPopupDialog.dismiss();
                PackageManager packageManager = getActivity().getPackageManager();
                Intent sendIntent = new Intent(Intent.ACTION_VIEW);

                String url = "https://api.whatsapp.com/send?phone=" + Controller.getPrefVal(R.string.pref_sms_shortcode, getActivity(), "101") + "&text=";

                // setPackage limits the intent to that one app. If it is not installed,
                // resolveActivity returns null and a toast is shown.
                sendIntent.setPackage("com.whatsapp");
                sendIntent.setData(Uri.parse(url));
                if (sendIntent.resolveActivity(packageManager) != null) {
                    startActivity(sendIntent);
                }else{
                    Toast.makeText(getActivity().getApplicationContext(),getResources().getString(R.string.lbl_sd_no_whats_app),Toast.LENGTH_SHORT).show();
                }
            }
        });
        txtCallCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                commonPopupDialog.dismiss();
            }
        });
        commonPopupDialog.show();

    }


    void refreshList()
    {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    /**
     * Filled by loadNotificationList and shared with the dialog's adapter and its item clicks, so
     * positions in the list match positions in the dialog.
     */
    ArrayList<NotificationModel> notifiList = new ArrayList<>();
    private void loadNotificationList(int pageNo)
    {
        // Asks for up to 20 records per page, with the device and push ids from preferences and
        // OsType 1.
        String serviceUrl = Controller.getwServiceURL(getActivity()) + getResources().getString(R.string.ser_GetNotificationList) + "?accessToken=" + Controller.getAccessToken()
                + "&channelId=" + Controller.getPrefVal(R.string.pref_channel_id, getActivity(), "0")
                + "&userId=" + Controller.getPrefVal(R.string.pref_user_id, getActivity(), "0")
                + "&languageId=" + Controller.getPrefVal(R.string.pref_lang_id, getActivity(), "2")
                + "&pageNo=" + pageNo + "&NoOfRecords=20&osBuiltNo=" + Controller.getPrefVal(R.string.pref_android_id, getActivity(), "0")
                + "&DeviceId=" + Controller.getPrefVal(R.string.pref_FCM_ID, getActivity(), "0")
                +"&OsType=1";


        VolleyUtils.stringRequest(Request.Method.GET, serviceUrl, new VolleyResponseListener() {
            @Override
            public void onError(Object message) {
                Log.i("Response Error", "Marlow");
            }

            @Override
            public void onResponse(Object response) {
                String respo = (String) response;
                Log.i("Notification Success", respo);
                // a reply after the fragment has left has no activity to show a dialog in
                if (!isAdded()) {
                    return;
                }
                // Cleared before parsing, so the dialog shows only the latest reply. A parse error
                // partway through leaves only the entries read before it.
                notifiList.clear();
                try {
                    // The reply is a top-level JSON array: a non-empty one opens the dialog, and
                    // an empty one shows a warning toast.
                    JSONArray jarr = new JSONArray(respo);

                    if (jarr.length() > 0) {
                        for (int i = 0; i < jarr.length(); i++) {
                            JSONObject jResp = jarr.getJSONObject(i);
                            NotificationModel model = new NotificationModel(jResp.getInt("NotificationId"), jResp.getInt("NotificationType"), jResp.getString("NotificationTitle"), jResp.getString("Notification"), jResp.getString("WebLink"), jResp.getInt("MarkAsRead"));
                            notifiList.add(model);
                        }
                        notificationDialog();
                    } else {
                        new CustomToast(getActivity(), "Sorry! you don't have any notification.", "w");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void notificationDialog() {
        // Each call builds a new dialog that is not stored in a field.
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_notification_list);
        final ListView listView = dialog.findViewById(R.id.listViewNotification);
        TextView txtDiaTitle = dialog.findViewById(R.id.txtDiaTitle);
        listView.setAdapter(new NotificationAdapter(getActivity(), notifiList));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                // Tapping an item opens the detail screen with that item's model under the "News"
                // key.
                Intent iNotification = new Intent(getActivity(), LoadNotificationActivity.class);

                iNotification.putExtra("News", notifiList.get(pos));
                getActivity().startActivity(iNotification);
            }
        });
        dialog.show();
    }

    /**
     * Called from outside to keep the play icon in step with MainActivity.isStreamPlaying. It must
     * run after setUI has assigned imgMpPlay at least once.
     */
    public static void setPlayerView()
    {
        if(!MainActivity.isStreamPlaying)
        {
            imgMpPlay.setImageResource(R.mipmap.ic_play);
        }else
        {
            imgMpPlay.setImageResource(R.mipmap.ic_pause);
        }

    }

}

/*
 * Shows a radio player screen with the program on air, its current song, its rating and follow
 * state, and the next two programs. onCreate reads the playing flag from the intent and sets up
 * the toolbar and RadioManager, and setUI binds the views and starts loadHomeData. setHomeData
 * stores the on-air program's fields, fills the up-next and later cards, and calls
 * loadOnAirData(0); setOnAirData then shows the song together with those stored program fields.
 * The next and previous buttons request other songs, and the follow labels flip local state and
 * call ServiceCommon.followProgram. The rating dialog sends program and song ratings through
 * updateRating, and the program rating that comes back updates the on-screen bar.
 */
package com.obladex.shakthi;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.obladex.shakthi.myvolley.VolleyResponseListener;
import com.obladex.shakthi.myvolley.VolleyUtils;
import com.obladex.shakthi.player.RadioManager;
import com.obladex.shakthi.utils.CircleTransform;
import com.obladex.shakthi.utils.CustomToast;
import com.obladex.shakthi.utils.LoginDialog;
import com.obladex.shakthi.utils.ServiceCommon;
import com.squareup.picasso.Picasso;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the song buttons, the follow labels and the bottom bar, and
 * onClick tells them apart by comparing the clicked view with these fields.
 */
public class MainPlayerActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * On-air area. txtCurrent is a badge that setOnAirData switches between on-air, next and
     * previous according to which song request answered last.
     */
    TextView txtSongName,txtProgName,txtDjnames,txtProgTime,txtRating,txtFollow,txtFollowCount,txtCurrent;
    RatingBar ratingBar;
    ImageView imgMpPlay,imgPrevious,imgNext,imgA1,imgA2;

    //Up Next
    TextView txtUpNextCount,txtUpNextFollowStatus,txtUpNext,txtUpNextProgram,txtUpNextPeriod,txtUpNextDJ;
    ImageView imgUpNext;

    //Later
    TextView txtLaterCount,txtLaterFollowStatus,txtLater,txtLaterProgram,txtLaterPeriod,txtLaterDJ;
    ImageView imgLater;

    //Bottom Bar
    RelativeLayout layoutNotification, layoutMessage,layoutPlay,layoutShare,layoutCallSMS;

    //Rate the Program
    Dialog dialog;
    /**
     * Created in onCreate before setUI runs; playStream is its only user here.
     */
    RadioManager radioManager;

    /**
     * Assigned only in setTimeInterval, which replaces it with a new Timer on each call.
     */
    Timer timer;

    //Up Next
    private int upNextProID=0,LaterProID=0;
    /**
     * Follow state of the two later programs, set from the response's FollowingStatus and flipped
     * by clicks on their labels.
     */
    private boolean upNextStatus=false,LaterStatus=false;
    /**
     * Chooses the pause or play icon; it starts from the intent extra and is flipped by every
     * playStream call.
     */
    private boolean isStreamPlaying=false;
    String streamUrl="http://203.0.113.10:7024/";


    /**
     * currentSongName holds the title from the last song response of any type, while songName
     * changes only on an on-air (type 0) response and names the song in the rating dialog.
     */
    String currentSongName="",noOfFollowersDes="",songName;

    /**
     * progID is used for the on-air follow and program rating, and songId for song rating.
     * followingStatus holds 1 for following and 0 otherwise, because onClick and setOnAirData
     * compare it as an int.
     */
    int consolePlayListId=0,progID=0,followingStatus=0,songId=0;

    /**
     * showRating comes from the home response and songRating from the on-air song response; both
     * pre-fill the rating dialog.
     */
    double showRating,songRating;
    /**
     * Values the user picks in the rating dialog. These are fields that popupRating never resets,
     * so a later dialog sends the earlier picks, or 0.0 if nothing was ever picked.
     */
    double programRate=0.0,songRate=0.0;
    String showName;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_player2);
        // A missing extra gives false, so the screen then starts with the play icon.
        isStreamPlaying=getIntent().getBooleanExtra("isStreamPlaying",false);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // getSupportActionBar can return null, so the up-arrow setup runs only when an action bar
        // exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        radioManager = RadioManager.with(this);
        // Must follow the RadioManager setup, because setUI starts network work and wires the play
        // button that uses it.
        setUI();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // handle arrow click here
        if (item.getItemId() == android.R.id.home) {
            finish(); // close this activity and return to preview activity (if there is any)
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Binds all views and listeners first and calls loadHomeData last, so every view field is
     * assigned before any response handler can touch it.
     */
    void setUI(){
        //Playing Details
        imgPrevious=findViewById(R.id.imgMplPrevious);
        imgNext=findViewById(R.id.imgMplNext);
        imgA1=findViewById(R.id.imgA1);
        imgA2=findViewById(R.id.imgA2);
        imgMpPlay=findViewById(R.id.imgMpPlay);
        // The icon shows the state passed in by the launching screen, not anything asked of
        // RadioManager.
        if(isStreamPlaying){
            imgMpPlay.setImageResource(R.mipmap.ic_pause);
        }
        else {
            imgMpPlay.setImageResource(R.mipmap.ic_play);
        }
        txtSongName=findViewById(R.id.txtMplSongaName);
        txtProgName=findViewById(R.id.txtMPLProgName);
        txtDjnames=findViewById(R.id.txtMplDjNames);
        txtProgTime=findViewById(R.id.txtMPLTime);
        txtRating=findViewById(R.id.txtMPL_rating);
        txtFollow=findViewById(R.id.txtMPLonAirFollow);
        txtFollowCount=findViewById(R.id.txtMPL_followCount);
        txtCurrent=findViewById(R.id.txtMPL_onAir);
        ratingBar= findViewById(R.id.ratingBar);

        //Bottom Bar
        layoutNotification =findViewById(R.id.layoutNotification);
        layoutMessage =findViewById(R.id.layoutMessage);
        layoutPlay =findViewById(R.id.layoutPlay);
        layoutShare =findViewById(R.id.layoutShare);
        layoutCallSMS =findViewById(R.id.layoutCallSMS);

        imgNext.setOnClickListener(this);
        imgPrevious.setOnClickListener(this);
        txtFollow.setOnClickListener(this);
        layoutNotification.setOnClickListener(this);
        layoutMessage.setOnClickListener(this);
        layoutPlay.setOnClickListener(this);
        layoutShare.setOnClickListener(this);
        layoutCallSMS.setOnClickListener(this);

        //Rate us
        ratingBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                popupRating();
                return false;
            }
        });


        imgUpNext=findViewById(R.id.imgHomeUpNext);
        txtUpNextCount=findViewById(R.id.txt2_followers_count);
        txtUpNextFollowStatus=findViewById(R.id.txt2_followStatus);
        txtUpNext=findViewById(R.id.txt2ProUpNext);
        txtUpNextProgram=findViewById(R.id.txt2ProgramName);
        txtUpNextPeriod=findViewById(R.id.txt2ProgramPeriod);
        txtUpNextDJ=findViewById(R.id.txt2DjNames);

        imgLater=findViewById(R.id.imgHomeLater);
        txtLaterCount=findViewById(R.id.txt3_followers_count);
        txtLaterFollowStatus=findViewById(R.id.txt3_followStatus);
        txtLater=findViewById(R.id.txt3ProUpNext);
        txtLaterProgram=findViewById(R.id.txt3ProgramName);
        txtLaterPeriod=findViewById(R.id.txt3ProgramPeriod);
        txtLaterDJ=findViewById(R.id.txt3DjNames);

        // These two labels follow the up-next and later programs; txtFollow, wired above, follows
        // the one on air.
        txtUpNextFollowStatus.setOnClickListener(this);
        txtLaterFollowStatus.setOnClickListener(this);

        loadHomeData();
    }

    /**
     * Type 0 asks for the current song, 1 for the next and -1 for the previous; any other value
     * keeps the current-song URL built here. Every variant sends the access token, the channel
     * pref (default "1") and the user pref (default "0").
     */
    void loadOnAirData(int type){
        String requestURI = Controller.getwServiceURL(getApplicationContext())+ getResources().getString(R.string.ser_get_current_song)+ "?accessToken=" + Controller.getAccessToken() + "&channelId=" + Controller.getPrefVal(R.string.pref_channel_id, getApplicationContext(),"1")+ "&userId=" +Controller.getPrefVal(R.string.pref_user_id, getApplicationContext(), "0");

        if(type==0){
            requestURI = Controller.getwServiceURL(getApplicationContext())+ getResources().getString(R.string.ser_get_current_song)+ "?accessToken=" + Controller.getAccessToken() + "&channelId=" + Controller.getPrefVal(R.string.pref_channel_id, getApplicationContext(),"1")+ "&userId=" +Controller.getPrefVal(R.string.pref_user_id, getApplicationContext(), "0");
        }

        else if(type==1){
            requestURI = Controller.getwServiceURL(getApplicationContext())+ getResources().getString(R.string.ser_get_next_song)+ "?accessToken=" + Controller.getAccessToken() + "&channelId=" + Controller.getPrefVal(R.string.pref_channel_id, getApplicationContext(),"1")+ "&userId=" +Controller.getPrefVal(R.string.pref_user_id, getApplicationContext(), "0");
        }

        else if(type==-1){
            requestURI = Controller.getwServiceURL(getApplicationContext())+ getResources().getString(R.string.ser_get_previous_song)+ "?accessToken=" + Controller.getAccessToken() + "&channelId=" + Controller.getPrefVal(R.string.pref_channel_id, getApplicationContext(),"1")+ "&userId=" +Controller.getPrefVal(R.string.pref_user_id, getApplicationContext(), "0");
        }
        // log without the query string so the access token stays out of the log
        Log.i("Call URL",requestURI.split("\\?")[0]);
        // The request is asynchronous and onError only logs, so the screen keeps whatever song it
        // showed before.
        VolleyUtils.stringRequest(Request.Method.GET,requestURI, new VolleyResponseListener() {
            @Override
            public void onError(Object response) {
                Log.i("Response Error","Devan");
            }

            @Override
            public void onResponse(Object response) {
                String responsestring= (String) response;
                Log.i("Response Success",responsestring);
                // Passes type on so setOnAirData knows which badge to show and whether to update
                // the stored song fields.
                setOnAirData(responsestring,type);
            }
        });

    }

    /**
     * Uses only the first item of ConsolePlayListItems and its ArtistInfo array. Any missing key
     * throws JSONException, and every step after the failing one is skipped.
     */
    void setOnAirData(String onAir,int type){

        try {
            JSONObject objRes  = new JSONObject(onAir);
            // An empty ConsolePlayListItems throws here, before any view changes, so the screen
            // stays as it was.
            JSONObject objOnAirSong=objRes.getJSONArray("ConsolePlayListItems").getJSONObject(0);
            JSONArray artistArray=objOnAirSong.getJSONArray("ArtistInfo");
            // Only the on-air song updates the stored ID, rating and name, so after next or
            // previous the rating dialog still rates the on-air song.
            if(type==0){
                consolePlayListId=objOnAirSong.getInt("ConsolePlayListId");
                songRating=objOnAirSong.getDouble("rating");
                songName=objOnAirSong.getString("Title");
                songId= objOnAirSong.getInt("SongId");
                txtCurrent.setBackgroundResource(R.drawable.draw_on_air);
                txtCurrent.setText(getResources().getString(R.string.lbl_mpl_on_air));

                // These values come from fields, not from this response: setHomeData keeps them
                // from the on-air program (the empty string, 0.0 or 0 until it has run).
                txtFollowCount.setText(noOfFollowersDes);
                txtRating.setText(""+showRating);
                ratingBar.setRating((float)  showRating);
                // followingStatus is 0 or 1 as setHomeData stores it; the label text and
                // background follow it.
                if(followingStatus==0){
                    txtFollow.setText(getString(R.string.lbl_follow));
                    txtFollow.setBackgroundResource(R.drawable.draw_follow_status);
                }
                else if(followingStatus==1){
                    txtFollow.setText(getString(R.string.lbl_following));
                    txtFollow.setBackgroundResource(R.drawable.draw_following_status);
                }




            }
            else if(type==1){
                txtCurrent.setBackgroundResource(R.drawable.draw_up_next);
                txtCurrent.setText(getResources().getString(R.string.lbl_mpl_next));
            }
            else if(type==-1){
                txtCurrent.setBackgroundResource(R.drawable.draw_later);
                txtCurrent.setText(getResources().getString(R.string.lbl_mpl_previous));
            }

            // Runs for every type, so the title always matches the badge set above.
            currentSongName=  objOnAirSong.getString("Title");
            txtSongName.setText(currentSongName);


            // Takes the first two artists. With only one in ArtistInfo, the first image still
            // loads and the lookup of index 1 throws into the catch below.
            Picasso.get().load(artistArray.getJSONObject(0).getString("ArtistImageUrl")).transform(new CircleTransform()).into(imgA1);
            Picasso.get().load(artistArray.getJSONObject(1).getString("ArtistImageUrl")).transform(new CircleTransform()).into(imgA2);


        } catch (JSONException e) {
            // Views set before the failing key keep their new values, so the screen can be partly
            // updated.
            e.printStackTrace();
        }

    }



    @Override
    public void onClick(View v) {
        if(v==imgNext){
            loadOnAirData(1);
        }
        else if(v==imgPrevious){
            loadOnAirData(-1);
        }
        else if(v==txtUpNextFollowStatus){

            // Logged-in means the pref equals "1"; otherwise the login dialog opens and the follow
            // state stays as it is.
            if(Controller.getPrefVal(R.string.pref_is_user_logged, this, "0").equals("1")){
                // The flag and label change before followProgram is called, with 1 when switching
                // to following and 0 when switching back.
                if(!upNextStatus){
                    upNextStatus=true;
                    txtUpNextFollowStatus.setText(getString(R.string.lbl_following));
                    txtUpNextFollowStatus.setBackgroundResource(R.drawable.draw_following_status);

                    ServiceCommon.followProgram(this,upNextProID,1);

                }
                else if(upNextStatus){
                    upNextStatus=false;

                    txtUpNextFollowStatus.setText(getString(R.string.lbl_follow));
                    txtUpNextFollowStatus.setBackgroundResource(R.drawable.draw_follow_status);

                    ServiceCommon.followProgram(this,upNextProID,0);
                }
            }
            else{
                new LoginDialog(this).showDialog();
            }

        }
        else if(v==txtLaterFollowStatus){

            if(Controller.getPrefVal(R.string.pref_is_user_logged, this, "0").equals("1")){
                // Same toggle as the up-next label, applied to the later program and its ID.
                if(!LaterStatus){
                    LaterStatus=true;
                    txtLaterFollowStatus.setText(getString(R.string.lbl_following));
                    txtLaterFollowStatus.setBackgroundResource(R.drawable.draw_following_status);

                    ServiceCommon.followProgram(this,LaterProID,1);
                }
                else if(LaterStatus){
                    LaterStatus=false;
                    txtLaterFollowStatus.setText(getString(R.string.lbl_follow));
                    txtLaterFollowStatus.setBackgroundResource(R.drawable.draw_follow_status);
                    ServiceCommon.followProgram(this,LaterProID,0);
                }
            }
            else{
                new LoginDialog(this).showDialog();
            }


        }

        else if(v== layoutNotification || v== layoutMessage){

        }
        else if(v== layoutPlay){
            // Toggles playback and the icon; see playStream.
            playStream();
        }

        else if(v==layoutShare){
            // A plain-text ACTION_SEND with the share message, handed to whichever app the user
            // picks.
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.msg_share));
            share.setType("text/plain");
            startActivity(share);
        }
        else if(v==layoutCallSMS){

            // ACTION_DIAL only opens the dialer with the number filled in. The resolveActivity
            // check skips startActivity when no app can dial, which would otherwise throw
            // ActivityNotFoundException.
            Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
            phoneIntent.setData(Uri.parse("tel:"+getResources().getString(R.string.val_phone_no)));
            if (phoneIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(phoneIntent);
            }

        }
        else if(v==txtFollow){

            // Logged out: the login dialog, as for the other follow labels. followingStatus holds
            // 0 or 1. Any other value matches neither branch, and the click does nothing.
            if(!Controller.getPrefVal(R.string.pref_is_user_logged, this, "0").equals("1")){
                new LoginDialog(this).showDialog();
            }
            else if(followingStatus==0){
                followingStatus=1;
                txtFollow.setText(getString(R.string.lbl_following));
                txtFollow.setBackgroundResource(R.drawable.draw_following_status);
                // followingStatus has already been flipped, so the call carries the new state: 1
                // after following, 0 after unfollowing.
                ServiceCommon.followProgram(this,progID,followingStatus);

            }
            else if(followingStatus==1){
                followingStatus=0;
                txtFollow.setText(getString(R.string.lbl_follow));
                txtFollow.setBackgroundResource(R.drawable.draw_follow_status);
                ServiceCommon.followProgram(this,progID,followingStatus);
            }



        }
        else if(v==ratingBar){
            Toast.makeText(getApplicationContext(),"showRating ",Toast.LENGTH_SHORT).show();
            popupRating();
        }



    }

    /**
     * Dismisses any earlier dialog so only one is shown, then fills its labels from showRating,
     * songRating, showName and songName as the home and on-air responses last set them.
     */
    void popupRating(){
        if(dialog!=null){
            dialog.dismiss();
            dialog=null;
        }

        // The translucent theme without a title bar lets the screen behind show through.
        dialog =new Dialog(MainPlayerActivity.this, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setTitle(null);
        dialog.setContentView(R.layout.dialog_commercial_popup);
        final TextView  txtTitle = dialog.findViewById(R.id.txtTitle);
        final ImageView imgClose = dialog.findViewById(R.id.imgClose);
        //Ratings
        final TextView txtShowValue = dialog.findViewById(R.id.txt_mpup_show_value);
        final TextView txtShowName = dialog.findViewById(R.id.txt_mpup_show_name);
        final TextView txtSongValue = dialog.findViewById(R.id.txt_mpup_song_value);
        final TextView txtMpupSongName = dialog.findViewById(R.id.txt_mpup_song_name);
        final TextView txtMpupSubmit = dialog.findViewById(R.id.txtMpupSubmit);

        final RatingBar ratingBarShow= dialog.findViewById(R.id.ratingBarShow);
        final RatingBar ratingBarSong= dialog.findViewById(R.id.ratingBarSong);
        txtShowValue.setText(""+showRating);
        txtSongValue.setText(""+songRating);
        txtShowName.setText(showName);
        txtMpupSongName.setText(songName);

        ratingBarShow.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {


                // A change down to 0 is not stored. For example, if the user picks 3.5 and then
                // drags to 0, programRate stays 3.5 and that value is sent.
                if(ratingBar.getRating()>0){
                    programRate= ratingBar.getRating();
                    ratingBar.setRating(rating);

                }
            }
        });

        ratingBarSong.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {


                // Same rule for the song: songRate keeps its last value above 0.
                if(ratingBar.getRating()>0){
                    songRate= ratingBar.getRating();
                    ratingBar.setRating(rating);

                }
            }
        });

        txtMpupSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Update Rating
                updateRating(progID,programRate,1);
                updateRating(songId,songRate,2);


                // The dialog closes right after the requests are sent, without waiting for either
                // response.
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
        // Cancelable, so back or an outside tap also closes it without sending anything.
        dialog.setCancelable(true);
        dialog.setTitle("Show & Song Rating");
        dialog.show();

    }


    void loadHomeData(){
        // Sends the same token, channel and user parameters as the song requests. The user pref is
        // read through this activity instead of the application context, which gives the same
        // stored value.
        String requestURI = Controller.getwServiceURL(getApplicationContext())
                + getResources().getString(R.string.ser_get_home_info)
                + "?accessToken=" + Controller.getAccessToken()
                + "&channelId=" + Controller.getPrefVal(R.string.pref_channel_id, getApplicationContext(),"1")
                + "&userId=" +Controller.getPrefVal(R.string.pref_user_id, this, "0");



        VolleyUtils.stringRequest(Request.Method.GET,requestURI, new VolleyResponseListener() {
            @Override
            public void onError(Object response) {
                Log.i("Response Error","Devan");
                // On failure a CustomToast with the retry message is shown and no view changes.
                new CustomToast(MainPlayerActivity.this, getString(R.string.err_try_again), "e");
            }

            @Override
            public void onResponse(Object response) {
                String responsestring= (String) response;
                Log.i("Response Success",responsestring);

                setHomeData(responsestring);
            }
        });

    }

    /**
     * Reads Programs in a fixed order: index 0 is on air, 1 is up next and 2 is later. A missing
     * key throws and skips every step after it; if the on-air part succeeds, its song request has
     * already been sent.
     */
    void setHomeData(String strHome){
        try {

            JSONObject objRes  = new JSONObject(strHome);
            JSONArray objAryPrgm=objRes.getJSONArray("Programs");

            //Onair
            JSONObject objOnAir  = objAryPrgm.getJSONObject(0);
            // These three labels belong to the program on air; the song title comes later from
            // setOnAirData.
            txtProgTime.setText(objOnAir.getString("Period"));
            txtProgName.setText(objOnAir.getString("ProgramTitle"));
            txtDjnames.setText(objOnAir.getString("Djs"));
            progID=objOnAir.getInt("ProgramId");
            showName=objOnAir.getString("ProgramTitle");
            showRating=objOnAir.getDouble("ProgramRating");
            // The boolean becomes 1 or 0 because txtFollow's toggle and setOnAirData compare
            // followingStatus as an int.
            followingStatus=objOnAir.getBoolean("FollowingStatus")?1:0;
            noOfFollowersDes=objOnAir.getString("NoOfFollowersDescription");
            // The on-air song is asked for now, so it shows with the program's rating and follow state kept above.
            loadOnAirData(0);

            //UpNext
            JSONObject objUpNext  = objAryPrgm.getJSONObject(1);

            JSONArray objUpNextImageUrlList=objUpNext.getJSONArray("ProgramImageUrlList");
            // Uses the third URL in ProgramImageUrlList; a list with fewer than three entries
            // throws here and leaves both cards unfilled.
            String strUpNextImageURLMedium=objUpNextImageUrlList.getString(2);

            // An empty URL skips loading and leaves the view's current image. When a load fails,
            // the error image is the launcher icon.
            if(strUpNextImageURLMedium!=null&& strUpNextImageURLMedium.length()> 0) {
                Picasso.get().load(strUpNextImageURLMedium).placeholder(R.mipmap.ic_launcher).error(R.mipmap.ic_launcher).into(imgUpNext);
            }

            txtUpNextCount.setText(objUpNext.getString("NoOfFollowersDescription"));

            upNextProID=objUpNext.getInt("ProgramId");
            // Kept as a boolean, which the up-next click handler flips.
            upNextStatus=objUpNext.getBoolean("FollowingStatus");
            //Follow Status
            if(!upNextStatus){
                txtUpNextFollowStatus.setText(getString(R.string.lbl_follow));
                txtUpNextFollowStatus.setBackgroundResource(R.drawable.draw_follow_status);
            }
            else{
                txtUpNextFollowStatus.setText(getString(R.string.lbl_following));
                txtUpNextFollowStatus.setBackgroundResource(R.drawable.draw_following_status);
            }

            txtUpNext.setText(objUpNext.getString("StatusDescription"));
            txtUpNextProgram.setText(objUpNext.getString("ProgramTitle"));
            txtUpNextPeriod.setText(objUpNext.getString("Period"));
            txtUpNextDJ.setText(objUpNext.getString("Djs"));

            //Later
            JSONObject objLater  = objAryPrgm.getJSONObject(2);

            JSONArray objLaterImageUrlList=objLater.getJSONArray("ProgramImageUrlList");
            String strLaterImageURLMedium=objLaterImageUrlList.getString(2);

            if(strLaterImageURLMedium!=null&& strLaterImageURLMedium.length()> 0) {
                // Same image rule as the up-next card, applied to the later card.
                Picasso.get().load(strLaterImageURLMedium).placeholder(R.mipmap.ic_launcher).error(R.mipmap.ic_launcher).into(imgLater);
            }
            txtLaterCount.setText(objLater.getString("NoOfFollowersDescription"));

            LaterProID=objLater.getInt("ProgramId");
            // Follow state of the later program; its label is set to match just below.
            LaterStatus=objLater.getBoolean("FollowingStatus");
            //Follow Status
            if(!LaterStatus){
                txtLaterFollowStatus.setText(getString(R.string.lbl_follow));
                txtLaterFollowStatus.setBackgroundResource(R.drawable.draw_follow_status);
            }
            else{
                txtLaterFollowStatus.setText(getString(R.string.lbl_following));
                txtLaterFollowStatus.setBackgroundResource(R.drawable.draw_following_status);

            }
            txtLater.setText(objLater.getString("StatusDescription"));
            txtLaterProgram.setText(objLater.getString("ProgramTitle"));
            txtLaterPeriod.setText(objLater.getString("Period"));
            txtLaterDJ.setText(objLater.getString("Djs"));



        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    private void playStream() {
        // playOrPause toggles, so the flag and the icon do too.
        isStreamPlaying = !isStreamPlaying;
        imgMpPlay.setImageResource(isStreamPlaying ? R.mipmap.ic_pause : R.mipmap.ic_play);
        // The stream URL comes from the channel's streaming pref and falls back to the bundled
        // audio URL resource when that pref is unset.
        radioManager.playOrPause(Controller.getPrefVal(R.string.pref_channel_streamingUrlMedium, getApplicationContext(), getResources().getString(R.string.w_stream_audio_url)));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();


    }

    //TimeTask
    void setTimeInterval(){

        // Makes a one-shot task that runs once, 30 000 ms after this call, on the Timer's own
        // thread. It puts back the last loaded title and enables the next and previous buttons.
        timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                txtSongName.setText(currentSongName);
                imgNext.setEnabled(true);
                imgPrevious.setEnabled(true);
            }
        }, 1000 * 30);

    }

    //Send Rating
    void updateRating(int id,double rating,int type){

        // Type 1 sends to the program-rating endpoint with programId, and type 2 to the
        // song-rating endpoint with songId; any other type keeps this program URL. The rating is
        // appended as a Java double string, so 3.5 is sent as ratingValue=3.5 and an unpicked
        // value as 0.0.
        String requestURI = Controller.getwServiceURL(getApplicationContext())
                + getResources().getString(R.string.ser_get_SetProgramRating)
                + "?accessToken=" + Controller.getAccessToken()
                + "&userId=" +Controller.getPrefVal(R.string.pref_user_id, getApplicationContext(), "0")
                + "&programId=" + id
                + "&ratingValue=" +rating;


        if(type==1){

            requestURI = Controller.getwServiceURL(getApplicationContext())
                    + getResources().getString(R.string.ser_get_SetProgramRating)
                    + "?accessToken=" + Controller.getAccessToken()
                    + "&userId=" +Controller.getPrefVal(R.string.pref_user_id, getApplicationContext(), "0")
                    + "&programId=" + id
                    + "&ratingValue=" +rating;

        }
        else if(type==2){
            requestURI = Controller.getwServiceURL(getApplicationContext())
                    + getResources().getString(R.string.ser_get_SetSongRating)
                    + "?accessToken=" + Controller.getAccessToken()
                    + "&userId=" +Controller.getPrefVal(R.string.pref_user_id, getApplicationContext(), "0")
                    + "&songId=" + id
                    + "&ratingValue=" +rating;
        }

        // Failures are only logged, and the dialog has already closed, so nothing tells the user.
        VolleyUtils.stringRequest(Request.Method.GET,requestURI, new VolleyResponseListener() {
            @Override
            public void onError(Object response) {
                Log.i("Response Error","Devan");
            }
            @Override
            public void onResponse(Object response) {
                String responsestring= (String) response;
                Log.i("Response Success",responsestring);
                // Passes type on so only program-rating responses are parsed.
                setRateBarValue(type,responsestring);


            }
        });

    }

    /**
     * Only handles type 1; the song-rating response is logged but not parsed. With ResultStatus 1,
     * the returned ProgramRating replaces the label and bar; for example 4.2 shows "4.2".
     * showRating is left unchanged, so the next dialog is still filled with the home response
     * value.
     */
    void setRateBarValue(int type,String response){

        if(type==1){
            try {
                JSONObject objRes  = new JSONObject(response);
                // A missing ResultStatus or MPRatingResult throws, the catch prints it, and the
                // screen keeps its old rating.
                int ResultStatus=objRes.getInt("ResultStatus");

                if(ResultStatus==1){
                    JSONObject objMPRatingResult=objRes.getJSONObject("MPRatingResult");
                    double showRateValue=objMPRatingResult.getDouble("ProgramRating");

                    txtRating.setText(""+showRateValue);
                    ratingBar.setRating((float)showRateValue);


                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


    }


}

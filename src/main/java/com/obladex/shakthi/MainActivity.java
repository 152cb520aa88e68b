/*
 * Runs the app's main screen: a navigation drawer swaps fragments into content_sub, a small player
 * bar starts and pauses the radio stream through RadioManager, and the now-playing line is polled
 * from the web service. menuClickPos is shared state: it records which drawer item is checked, and
 * onResume and the exit dialog's No button check that item again. Playback status strings from
 * EventBus update the static isStreamPlaying flag, which decides the play/pause icon and whether a
 * drawer selection starts a poll. onCreate must build the drawer and find the header views before
 * setUI runs. Listeners are paired with lifecycle callbacks: EventBus in onStart/onStop, local
 * broadcasts in onResume/onPause, and the radio binding in onResume/onDestroy.
 */
package com.obladex.shakthi;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.obladex.shakthi.fcm.util.NotificationUtils;
import com.obladex.shakthi.fragments.AboutFragment;
import com.obladex.shakthi.fragments.NewsFragment;
import com.obladex.shakthi.fragments.PlayerFragment;
import com.obladex.shakthi.fragments.ProfileFragment;
import com.obladex.shakthi.fragments.ProgramLineupFragment;
import com.obladex.shakthi.fragments.PromoListFragment;
import com.obladex.shakthi.fragments.SongRequestFragment;
import com.obladex.shakthi.fragments.TopStoriesFragment;
import com.obladex.shakthi.fragments.YoutubePlayerFragment;
import com.obladex.shakthi.myvolley.VolleyResponseListener;
import com.obladex.shakthi.myvolley.VolleyUtils;
import com.obladex.shakthi.player.RadioManager;
import com.obladex.shakthi.player.RadioService;
import com.obladex.shakthi.service.StickyService;
import com.obladex.shakthi.utils.CustomToast;
import com.obladex.shakthi.utils.LoginDialog;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import io.reactivex.disposables.Disposable;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drawer items are handled in onNavigationItemSelected. Every clickable view is handled in
 * onClick, which tells them apart by comparing references with the view fields.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        View.OnClickListener {

    private Toolbar mToolbar;
    LinearLayout layoutSmallPlayer;
    ImageView imgPlay, imgVideo,imgNewsFirst;
    DrawerLayout drawer;
    NavigationView navigationView;
    ImageView imgsetting, imgNotification, imgChat,imgUser;
    TextView txtUsername,txtOnAir;
    Menu menu;
    View header;
    Button btnLogin;
    private ActionBarDrawerToggle mToggle;
    private PlayerFragment playerFragment;
    /**
     * Index of the checked drawer item: 0 home, 1 top stories, 2 news, 3 promotions, 4 lineup, 5
     * song request, 6 profile, 7 about. The settings and exit items never change it, so the
     * highlight returns to the screen the user is still on.
     */
    int menuClickPos = 0;
    /**
     * Static, so it is shared with other classes. It is set only from playback statuses in onEvent
     * and cleared in onDestroy. onClick, onNavigationItemSelected and onResume read it.
     */
    public static boolean isStreamPlaying;
    RadioManager radioManager;
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    /**
     * Holds the one pending now-playing poll. setTimeInterval replaces it. Back, the home item and
     * onDestroy cancel it.
     */
    Timer timer;
    /**
     * Disposed and nulled both in onDestroy and on confirmed exit, with a null and isDisposed
     * check each time.
     */
    private Disposable internetDisposable;
    /**
     * Starts true. When onResume finds it false, it restarts a playing stream and then sets it
     * back to true.
     */
    private boolean connectedToInternet = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Created before any click can reach playStream. The binding itself happens in onResume
        // and is released in onDestroy.
        radioManager = RadioManager.with(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        startService(new Intent(this, StickyService.class));

        drawer = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        // The username label, profile picture and login button all live in the drawer header at
        // index 0. setUI also reads more icons from this header, so it must run after this line.
        header = navigationView.getHeaderView(0);
        txtUsername = header.findViewById(R.id.txtLoggedUserName);
        imgUser=header.findViewById(R.id.imgUserPic);
        btnLogin=header.findViewById(R.id.btnSingIn);

        if (navigationView != null) {
            menu = navigationView.getMenu();
            // The language preference defaults to "2". Only "1" switches the titles to the si_
            // strings; any other value leaves the titles the menu resource inflated.
            String lang = Controller.getPrefVal(R.string.pref_lang_id, getApplicationContext(), "2");
            if (lang.equals("1")) {
                menu.findItem(R.id.nav_onair).setTitle(getResources().getString(R.string.si_nav_onair));
                menu.findItem(R.id.nav_top_stories).setTitle(getResources().getString(R.string.si_nav_top_stories));
                menu.findItem(R.id.nav_news).setTitle(getResources().getString(R.string.si_nav_news));
                menu.findItem(R.id.nav_promotions).setTitle(getResources().getString(R.string.si_nav_promotions));
                menu.findItem(R.id.nav_program_lineup).setTitle(getResources().getString(R.string.si_nav_program_lineup));
                menu.findItem(R.id.nav_request_song).setTitle(getResources().getString(R.string.si_nav_request_song));
                menu.findItem(R.id.nav_about).setTitle(getResources().getString(R.string.si_nav_about));
                menu.findItem(R.id.nav_profile).setTitle(getResources().getString(R.string.si_nav_profile));
                menu.findItem(R.id.nav_setting).setTitle(getResources().getString(R.string.si_nav_setting));
                menu.findItem(R.id.nav_exit).setTitle(getResources().getString(R.string.si_nav_exit));

            }
            // The profile item only shows while the logged flag is "1". Hiding it does not shift
            // the positions used in menuClickPos: getItem counts hidden items too.
            String log=Controller.getPrefVal(R.string.pref_is_user_logged,getApplicationContext(),"0");
            if(log.equals("1"))
            {
                menu.findItem(R.id.nav_profile).setVisible(true);
            }
            else
            {
                btnLogin.setText(getResources().getText(R.string.lbl_login));
                menu.findItem(R.id.nav_profile).setVisible(false);

            }

            navigationView.setNavigationItemSelectedListener(this);
        }

        // The drawer state is re-read from preferences on every open and close. This picks up a
        // login, sign-out or language change made after onCreate without recreating the activity.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {


            public void onDrawerOpened(View drawerView) {
                // With no stored nickname, the default shown is the str_unregistered text.
                txtUsername.setText(Controller.getPrefVal(R.string.pref_user_nickname, getApplicationContext(), getResources().getString(R.string.str_unregistered)));
                String log=Controller.getPrefVal(R.string.pref_is_user_logged,getApplicationContext(),"0");
                if (log.equals("1")) {
                    btnLogin.setText(getResources().getText(R.string.lbl_signout));
                    btnLogin.setBackgroundResource(R.drawable.draw_btn_login);
                    if(menu!= null) {
                        menu.findItem(R.id.nav_profile).setVisible(true);
                    }
                    // The picture is requested in both branches, so each drawer open sends one
                    // image request.
                    loadProfileImage();
                } else {
                    btnLogin.setText(getResources().getText(R.string.lbl_login));
                    loadProfileImage();
                    if(menu!= null) {
                        menu.findItem(R.id.nav_profile).setVisible(false);

                    }
                }

                // Unlike onCreate, the else branch writes the default titles back. Switching the
                // language away from "1" therefore takes effect at the next drawer open.
                String lang = Controller.getPrefVal(R.string.pref_lang_id, getApplicationContext(), "2");
                if (lang.equals("1")) {
                    menu.findItem(R.id.nav_onair).setTitle(getResources().getString(R.string.si_nav_onair));
                    menu.findItem(R.id.nav_top_stories).setTitle(getResources().getString(R.string.si_nav_top_stories));
                    menu.findItem(R.id.nav_news).setTitle(getResources().getString(R.string.si_nav_news));
                    menu.findItem(R.id.nav_promotions).setTitle(getResources().getString(R.string.si_nav_promotions));
                    menu.findItem(R.id.nav_program_lineup).setTitle(getResources().getString(R.string.si_nav_program_lineup));
                    menu.findItem(R.id.nav_request_song).setTitle(getResources().getString(R.string.si_nav_request_song));
                    menu.findItem(R.id.nav_about).setTitle(getResources().getString(R.string.si_nav_about));
                    menu.findItem(R.id.nav_profile).setTitle(getResources().getString(R.string.si_nav_profile));
                    menu.findItem(R.id.nav_setting).setTitle(getResources().getString(R.string.si_nav_setting));
                    menu.findItem(R.id.nav_exit).setTitle(getResources().getString(R.string.si_nav_exit));
                } else {
                     menu.findItem(R.id.nav_onair).setTitle(getResources().getString(R.string.nav_onair));
                    menu.findItem(R.id.nav_top_stories).setTitle(getResources().getString(R.string.nav_top_stories));
                    menu.findItem(R.id.nav_news).setTitle(getResources().getString(R.string.nav_news));
                    menu.findItem(R.id.nav_promotions).setTitle(getResources().getString(R.string.nav_promotions));
                    menu.findItem(R.id.nav_program_lineup).setTitle(getResources().getString(R.string.nav_program_lineup));
                    menu.findItem(R.id.nav_request_song).setTitle(getResources().getString(R.string.nav_request_song));
                    menu.findItem(R.id.nav_about).setTitle(getResources().getString(R.string.nav_about));
                    menu.findItem(R.id.nav_profile).setTitle(getResources().getString(R.string.nav_profile));
                    menu.findItem(R.id.nav_setting).setTitle(getResources().getString(R.string.nav_setting));
                    menu.findItem(R.id.nav_exit).setTitle(getResources().getString(R.string.nav_exit));
                }

            }

            // Only the button label and background are refreshed here. After a sign-out from
            // btnLogin, which closes the drawer first, this callback is the one that shows the
            // login label.
            public void onDrawerClosed(View view) {
                txtUsername.setText(Controller.getPrefVal(R.string.pref_user_nickname, getApplicationContext(), getResources().getString(R.string.str_unregistered)));
                String log=Controller.getPrefVal(R.string.pref_is_user_logged,getApplicationContext(),"0");
                if (log.equals("1")) {
                    btnLogin.setText(getResources().getText(R.string.lbl_signout));
                    btnLogin.setBackgroundResource(R.drawable.draw_btn_login);
                } else {
                    btnLogin.setText(getResources().getText(R.string.lbl_login));
                    // Logged out, the button turns green on close. onDrawerOpened leaves the
                    // background unchanged in that case.
                    btnLogin.setBackgroundResource(R.drawable.draw_btn_login_green);
                }
            }
        };
        // syncState matches the toolbar's drawer icon to the drawer's current open or closed
        // state.
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Must follow the drawer setup, because setUI reads header, btnLogin and navigationView.
        setUI();

        // Receives the two local broadcasts registered in onResume. A completed registration
        // subscribes to the "global" topic and sends the token to the service again. A push
        // message is shown as a long toast.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // checking for type intent filter
                if (intent.getAction().equals("registrationComplete")) {
                    FirebaseMessaging.getInstance().subscribeToTopic("global");
                    FCMRegistration();
                } else if (intent.getAction().equals("pushNotification")) {
                    String message = intent.getStringExtra("message");
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                }
            }
        };

        // Sends a request only if a registration id is already stored. Otherwise the
        // "registrationComplete" broadcast triggers the call later.
        FCMRegistration();

        // showHome, called from setUI, has already set menuClickPos to 0, so this checks the home
        // item.
        navigationView.getMenu().getItem(menuClickPos).setChecked(true);
    }

    /**
     * Logs the stored registration id. With none stored, getString returns the null default and
     * "null" is logged.
     */
    private void displayFirebaseRegId() {
        SharedPreferences pref = getApplicationContext().getSharedPreferences("Sirasa_FM", Context.MODE_PRIVATE);
        String regId = pref.getString("regId", null);

        Log.i("FCM", "Firebase reg id: " + regId);

    }



    /**
     * Finds the small player bar and the header icons, and routes all their clicks to onClick. It
     * then sets the login label, shows home and starts the profile picture request.
     */
    void setUI() {
        layoutSmallPlayer = findViewById(R.id.small_player);
        imgPlay = findViewById(R.id.imgSmallPlay);
        imgVideo=findViewById(R.id.imgVideo);
        txtOnAir=findViewById(R.id.txtSmplOnAir);
        imgNewsFirst=findViewById(R.id.imgNewsFirst);

        layoutSmallPlayer.setOnClickListener(this);
        imgPlay.setOnClickListener(this);
        imgVideo.setOnClickListener(this);

        imgNotification = header.findViewById(R.id.imgNavNotification);
        imgChat = header.findViewById(R.id.imgNavMsg);
        imgsetting = header.findViewById(R.id.imgNavSetting);
        imgNotification.setOnClickListener(this);
        imgChat.setOnClickListener(this);
        imgsetting.setOnClickListener(this);
        imgUser.setOnClickListener(this);
        btnLogin.setOnClickListener(this);

        if (Controller.getPrefVal(R.string.pref_is_user_logged, getApplicationContext(), "0").equals("1")) {
            btnLogin.setText(getResources().getText(R.string.lbl_signout));
        } else {
            btnLogin.setText(getResources().getText(R.string.lbl_login));

        }
        showHome();
        loadProfileImage();


    }


    /**
     * Key events for the back key are consumed in dispatchKeyEvent before default back handling,
     * so this runs only when back arrives by another route.
     */
    @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
            // Runs after super, so the poll timer is stopped even though the activity may be
            // finishing.
            if (timer != null) {
                timer.cancel();
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * The listener is attached when the item is selected, so it only affects later clicks on that
     * item. It then sets the title to a red "Settings" string and returns false, so the click
     * still falls through to this method.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                item.setEnabled(true);
                item.setTitle(Html.fromHtml("<font color='#fb011d'>Settings</font>"));
                return false;
            }
        });
        return super.onOptionsItemSelected(item);
    }

    /**
     * First brings the play icon in line with isStreamPlaying. Then, for each screen item, it sets
     * menuClickPos, checks that item, shows the small player bar and replaces content_sub with a
     * new fragment. Returning true keeps the selected item highlighted.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
          int id = item.getItemId();
        if(isStreamPlaying)
        {
            imgPlay.setImageResource(R.mipmap.ic_pause);
            // Each selection while the stream plays requests the current song. Its response calls
            // setTimeInterval, which cancels any earlier timer, so repeated selections still leave
            // one poll pending.
            loadData(0);
        }
        else
        {
            imgPlay.setImageResource(R.mipmap.ic_play);
        }
        if (id == R.id.nav_program_lineup) {
            // Example: choosing program lineup stores 4, and menu item 4 is checked now and again
            // on each onResume.
            menuClickPos = 4;
            navigationView.getMenu().getItem(menuClickPos).setChecked(true);
            layoutSmallPlayer.setVisibility(View.VISIBLE);
            imgNewsFirst.setVisibility(View.GONE);
            ProgramLineupFragment programLineupFragment=new ProgramLineupFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.content_sub,programLineupFragment).commit();



        } else if (id == R.id.nav_onair) {
            // Home hides the small player bar that shows the now-playing line, and the pending
            // poll timer is cancelled.
            showHome();
            if(timer!= null)
                timer.cancel();

        }  else if (id == R.id.nav_promotions) {
            menuClickPos = 3;
            navigationView.getMenu().getItem(menuClickPos).setChecked(true);
            layoutSmallPlayer.setVisibility(View.VISIBLE);
            imgNewsFirst.setVisibility(View.GONE);
            PromoListFragment promoListFragment=new PromoListFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.content_sub,promoListFragment).commit();

        } else if (id == R.id.nav_top_stories) {
            menuClickPos = 1;
            navigationView.getMenu().getItem(menuClickPos).setChecked(true);
            layoutSmallPlayer.setVisibility(View.VISIBLE);
            imgNewsFirst.setVisibility(View.GONE);
            TopStoriesFragment topStoriesFragment=new TopStoriesFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.content_sub,topStoriesFragment).commit();


        } else if (id == R.id.nav_news) {
            menuClickPos = 2;
            navigationView.getMenu().getItem(menuClickPos).setChecked(true);
            layoutSmallPlayer.setVisibility(View.VISIBLE);
            // News is the only screen that shows imgNewsFirst. Every other branch hides it.
            imgNewsFirst.setVisibility(View.VISIBLE);
            NewsFragment newsFragment=new NewsFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.content_sub,newsFragment).commit();

        }  else if (id == R.id.nav_request_song) {
            menuClickPos = 5;
            navigationView.getMenu().getItem(menuClickPos).setChecked(true);
            layoutSmallPlayer.setVisibility(View.VISIBLE);
            imgNewsFirst.setVisibility(View.GONE);
            SongRequestFragment songRequestFragment=new SongRequestFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.content_sub,songRequestFragment).commit();

        }  else if (id == R.id.nav_about) {



            // About sits at 7 whether or not the profile item is hidden (getItem counts hidden
            // items).
            String log=Controller.getPrefVal(R.string.pref_is_user_logged,getApplicationContext(),"0");
            if (log.equals("1")) {
                menuClickPos = 7;
            }
            else
            {
                menuClickPos = 7;
            }
            navigationView.getMenu().getItem(menuClickPos).setChecked(true);
            layoutSmallPlayer.setVisibility(View.VISIBLE);
            imgNewsFirst.setVisibility(View.GONE);
            AboutFragment aboutFragment=new AboutFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.content_sub,aboutFragment).commit();

        }
        else if (id == R.id.nav_profile) {
            // showProfile sets menuClickPos and chooses between the profile fragment and the login
            // dialog.
            showProfile();
        } else if (id == R.id.nav_setting) {
            // The current screen's item is checked again, so settings never stays highlighted. The
            // activity keeps running; the header gear icon in onClick finishes it instead.
            navigationView.getMenu().getItem(menuClickPos).setChecked(true);
            startActivity(new Intent(getApplicationContext(), SettingActivity.class));

        } else if (id == R.id.nav_exit) {
            exitMessage();
        }

        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Home hides the small player bar because the home fragment is the player itself. A
     * pref_is_video_on value of "1" selects the video player. Anything else selects the audio
     * PlayerFragment, kept in playerFragment.
     */
    private void showHome()
    {
        menuClickPos = 0;
        navigationView.getMenu().getItem(menuClickPos).setChecked(true);
        layoutSmallPlayer.setVisibility(View.GONE);
        imgNewsFirst.setVisibility(View.GONE);
        if(Controller.getPrefVal(R.string.pref_is_video_on,getApplicationContext(),"0").equals("1"))
        {
            YoutubePlayerFragment youtubePlayerFragment=new YoutubePlayerFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.content_sub,youtubePlayerFragment).commit();
        }
        else
        {
            playerFragment = new PlayerFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.content_sub, playerFragment).commit();

        }

    }

    private void showProfile()
    {
        // Index 6 is stored even when logged out, so the profile item stays checked while the
        // login dialog is up.
        menuClickPos = 6;
        navigationView.getMenu().getItem(menuClickPos).setChecked(true);
        String log=Controller.getPrefVal(R.string.pref_is_user_logged,getApplicationContext(),"0");
        if (!log.equals("1")) {
            layoutSmallPlayer.setVisibility(View.GONE);
            imgNewsFirst.setVisibility(View.GONE);
            // Logged out, the dialog opens over whatever content is showing; content_sub is not
            // replaced.
            LoginDialog customDialog = new LoginDialog(this);
            customDialog.showDialog();
        } else {
            layoutSmallPlayer.setVisibility(View.VISIBLE);
            imgNewsFirst.setVisibility(View.GONE);
            ProfileFragment profileFragment=new ProfileFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.content_sub,profileFragment).commit();
        }
    }

    private void playStream()
    {
        // Uses the stored medium-quality stream URL, or the bundled default when none is stored.
        String url=Controller.getPrefVal(R.string.pref_channel_streamingUrlMedium, getApplicationContext(), getResources().getString(R.string.w_stream_audio_url));
        // The same call both starts and pauses, so playStream toggles playback; the icon is
        // corrected later by onEvent.
        radioManager.playOrPause(url);
        // Refreshes the now-playing line right away. The response also schedules the next poll.
        loadData(0);
    }

    @Override
    public void onClick(View v) {

        if (v == imgPlay) {
            // The icon is flipped before playback changes, based on the old flag. A later playback
            // status in onEvent sets the final icon.
            if(isStreamPlaying)
            {
                imgPlay.setImageResource(R.mipmap.ic_play);
            }
            else
            {
                imgPlay.setImageResource(R.mipmap.ic_pause);
            }
            playStream();
        }
        else if(v==layoutSmallPlayer)
        {
            // Tapping the small player bar anywhere returns to the home player.
            showHome();
        }

        else if(v==imgVideo)
        {
           Intent i= new Intent(getApplicationContext(),YoutubePlayerActivity.class);
           startActivity(i);
        }
        else if (v == imgNotification)
        {
            new CustomToast(this, "Feature will be available soon. ", "s");
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            }
        }
        else if(v==imgChat)
        {
            new CustomToast(this, "Feature will be available soon. ", "s");
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            }
        }
        else if(v==imgsetting)
        {
            // Finishing here runs onDestroy, which stops the poll and unbinds the radio manager
            // before settings opens.
            startActivity(new Intent(getApplicationContext(), SettingActivity.class));
            finish();
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            }
        }
        else if(v==imgUser)
        {
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            }

            showProfile();
        }
        else if (v == btnLogin) {
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            }
            String log = Controller.getPrefVal(R.string.pref_is_user_logged, getApplicationContext(), "0");
            if (log.equals("1")) {
                // Sign-out resets three preferences. The logged flag and user id become "0", and
                // the nickname goes back to the unregistered text.
                Controller.putPrefVal(R.string.pref_is_user_logged, "0", getApplicationContext());
                Controller.putPrefVal(R.string.pref_user_id, "0", getApplicationContext());
                Controller.putPrefVal(R.string.pref_user_nickname, getResources().getString(R.string.str_unregistered), getApplicationContext());
                btnLogin.setBackgroundResource(R.drawable.draw_btn_login);
            } else {
                LoginDialog customDialog = new LoginDialog(this);
                customDialog.showDialog();
                // Login is not complete yet; the dialog only opens. The header picture falls back
                // to the default icon meanwhile.
                btnLogin.setBackgroundResource(R.drawable.draw_btn_login_green);
                imgUser.setImageResource(R.mipmap.ic_default_user);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing the static flag stops a new instance from treating the stream as playing before
        // any status arrives.
        isStreamPlaying=false;
        if (internetDisposable != null && !internetDisposable.isDisposed()) {
            internetDisposable.dispose();
            internetDisposable = null;
        }
        // The now-playing poll ends with the screen.
        if (timer != null) {
            timer.cancel();
        }
        // Drops a queued tick, so the handler cannot update txtOnAir or start a request after
        // destroy.
        mHandler.removeMessages(1);
        radioManager.unbind();
        super.onDestroy();
    }

    private BroadcastReceiver mStreamTitleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String title = intent.getStringExtra("stream_title");
        }
    };

    /**
     * Builds a GET on the current-song path. The query carries the access token, channel id
     * (default "0"), language id (default "2") and user id (default "0"). type 0 writes the parsed
     * song to txtOnAir at once; type 1, sent by mHandler, leaves the label to the handler's next
     * tick.
     */
    void loadData(int type) {
        String Url = Controller.getwServiceURL(getApplicationContext()) + getResources().getString(R.string.ser_get_current_song) +
                "?accessToken=" + Controller.getAccessToken() + "&channelId=" + Controller.getPrefVal(R.string.pref_channel_id,
                getApplicationContext(), "0") + "&languageId=" + Controller.getPrefVal(R.string.pref_lang_id, getApplicationContext(), "2")
                + "&userId=" + Controller.getPrefVal(R.string.pref_user_id, getApplicationContext(), "0");
        VolleyUtils.stringRequest(Request.Method.GET, Url, new VolleyResponseListener() {
            @Override
            public void onError(Object response) {
                Log.i("Response Error", "Nimal");
                // a failed poll is tried again at the next tick
                setTimeInterval();
            }

            @Override
            public void onResponse(Object response) {
                String jResponse = (String) response;
                Log.i("Response Success", jResponse);
                setData(jResponse, type);
            }
        });
    }

    /**
     * Last parsed song line. mHandler writes it before each type 1 request, so between polls the
     * label shows the previous response.
     */
    String onAirSong="";
    void setData(String response, int type) {
        Log.i("Activty Timer","timerrr");
        try {
            JSONObject obj = new JSONObject(response);
            JSONArray arr = obj.getJSONArray("ConsolePlayListItems");
            // An empty ConsolePlayListItems array makes getJSONObject(0) throw JSONException,
            // which the catch below absorbs.
            JSONObject songItem = arr.getJSONObject(0);

            JSONArray artistArray=songItem.getJSONArray("ArtistInfo");
            String sArtists="";
            for(int s=0;s<artistArray.length();s++)
            {
                // Every artist name is followed by one space. Example: title "A", artists "B" and
                // "C", album "D", film "E" gives "A B C  D E", with two spaces after C.
                sArtists=sArtists+artistArray.getJSONObject(s).getString("ArtistName")+" ";
            }
            String album=songItem.getString("Album");
            String film=songItem.getString("Film");
            String title=songItem.getString("Title");
            onAirSong=title+" "+sArtists+" "+album+" "+film;
            if(type==0) {
                txtOnAir.setText(onAirSong);
            }
            // Each parsed response schedules the next poll, as a failed request does, so the
            // refresh stops only on a response that does not parse.
            setTimeInterval();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    void setTimeInterval()
    {
        // A new one-shot Timer is made per poll. The one before it is cancelled, so only one poll
        // is ever pending, however many loadData calls are answered. A destroyed screen polls no
        // more.
        if (timer != null) {
            timer.cancel();
        }
        if (isDestroyed()) {
            return;
        }
        timer = new Timer();
        // The TimerTask runs on the Timer's own thread, so it only sends message 1. mHandler then
        // touches the views on the main thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler.obtainMessage(1).sendToTarget();
            }
        }, 15 * 1000);
    }

    /**
     * Created while the activity is being constructed on the main thread, so the no-argument
     * Handler uses the main looper. Each tick shows the stored song and starts the next request.
     */
    public android.os.Handler mHandler=new android.os.Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            txtOnAir.setText(onAirSong);
            // Selecting the TextView is what lets a marquee-ellipsized label scroll.
            txtOnAir.setSelected(true);
            loadData(1);
        }
    };

    Target profileTarget; // Picasso holds targets weakly

    /**
     * The service answers with the picture's URL as plain text, using the same query parameters as
     * loadData. An empty body or a failed request leaves imgUser unchanged.
     */
    private void loadProfileImage()
    {
        String Url=Controller.getwServiceURL(getApplicationContext())+getResources().getString(R.string.ser_GetUserProfileImage)+"?accessToken="+Controller.getAccessToken()+"&channelId="+ Controller.getPrefVal(R.string.pref_channel_id, getApplicationContext(), "0")+
                "&languageId=" + Controller.getPrefVal(R.string.pref_lang_id, getApplicationContext(), "2") +"&userId="+ Controller.getPrefVal(R.string.pref_user_id, getApplicationContext(), "0");

        VolleyUtils.stringRequest(Request.Method.GET, Url, new VolleyResponseListener() {
            @Override
            public void onError(Object response) {
                Log.i("Response Error", "Nimal");

            }

            @Override
            public void onResponse(Object response) {
                String jResponse = (String) response;
                Log.i("Response Success", jResponse);
                if(!jResponse.isEmpty())
                {
                    profileTarget = new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            imgUser.setImageBitmap(bitmap);
                        }

                        @Override
                        public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {

                        }
                    };

                    // NO_CACHE makes Picasso skip its disk cache, so a changed picture is fetched
                    // again. With a Target, the placeholder and error drawables go to
                    // onPrepareLoad and onBitmapFailed, which are empty here. Only a loaded bitmap
                    // changes imgUser.
                    Picasso.get().load(jResponse).networkPolicy(NetworkPolicy.NO_CACHE) .placeholder(R.mipmap.ic_default_user).error(R.mipmap.ic_default_user).into(profileTarget);
                }

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with unbind in onDestroy, not with onPause.
        radioManager.bind();
        // One receiver is registered under two filters. The single unregisterReceiver call in
        // onPause removes both registrations.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("pushNotification"));
        NotificationUtils.clearNotifications(getApplicationContext());
        // Restores the highlight after another activity, such as settings, has been in front.
        navigationView.getMenu().getItem(menuClickPos).setChecked(true);
        if (!connectedToInternet) {
            if (isStreamPlaying) {
                playStream();
            }
            connectedToInternet = true;
        }
    }



    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }

    /**
     * Sends the stored messaging token as DeviceId, the device's ANDROID_ID as osBuiltNo, and
     * OsType=1. With no stored token, no request is made. Both ids are saved to preferences only
     * when the response parses as a JSON object.
     */
    private void FCMRegistration() {
        String Url = "";
        String androidId = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        SharedPreferences pref = getApplicationContext().getSharedPreferences("Sirasa_FM", Context.MODE_PRIVATE);
        final String regId = pref.getString("regId", null);
        if (regId != null) {
            Log.i("FCM ID", regId);
            Url = Controller.getwServiceURL(getApplicationContext()) + getResources().getString(R.string.ser_fcm_registration) + "?accessToken=" + Controller.getAccessToken() +
                    "&channelId=" + Controller.getPrefVal(R.string.pref_channel_id, getApplicationContext(), "0") + "&languageId=" + Controller.getPrefVal(R.string.pref_lang_id,
                    getApplicationContext(), "2") + "&osBuiltNo=" + androidId + "&DeviceId=" + regId + "&OsType=1";
            VolleyUtils.stringRequest(Request.Method.GET, Url, new VolleyResponseListener() {
                @Override
                public void onError(Object response) {
                    Log.i("Response Error", "Nimal");
                }

                @Override
                public void onResponse(Object response) {
                    String jResponse = (String) response;
                    Log.i("Response Success", jResponse);
                    try {
                        JSONObject jmyObj = new JSONObject(jResponse);
                        Controller.putPrefVal(R.string.pref_FCM_ID, regId, getApplicationContext());
                        Controller.putPrefVal(R.string.pref_android_id, androidId, getApplicationContext());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Back key-down closes an open drawer, or else sends the user to the home screen while this
     * activity and the stream keep running. Both key-down and key-up return true, so the
     * framework's own back handling never sees the key. All other keys go to super.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (action == KeyEvent.ACTION_DOWN) {
                    if (drawer.isDrawerOpen(GravityCompat.START)) {
                        drawer.closeDrawer(GravityCompat.START);
                    } else {
                        setMinimisation();
                    }
                }
                return true;

            default:
                return super.dispatchKeyEvent(event);
        }
    }

    /**
     * The dialog cannot be dismissed by back or an outside tap, so one of its two buttons must be
     * chosen.
     */
    private void exitMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Are you sure you want to exit?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Exit is full: the observer is disposed, the player's notification
                        // is removed, every activity in the task is finished, and the process
                        // ends.
                        if (internetDisposable != null && !internetDisposable.isDisposed()) {
                            internetDisposable.dispose();
                            internetDisposable = null;
                        }
                        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancel(RadioService.NOTIFICATION_ID);
                        finish();
                        finishAffinity();
                        System.exit(0);
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String log = Controller.getPrefVal(R.string.pref_is_user_logged, getApplicationContext(), "0");
                // The exit item sits at 9 whether or not the profile item is visible. It is
                // unchecked, and the current screen's item is checked again.
                if (log.equals("1")) {
                    navigationView.getMenu().getItem(9).setChecked(false);
                } else {
                    navigationView.getMenu().getItem(9).setChecked(false);
                }
                navigationView.getMenu().getItem(menuClickPos).setChecked(true);
                dialog.cancel();
            }
        });

        final AlertDialog alert = builder.create();
        // Dialog buttons exist only once the dialog is shown, so the No button is recolored in
        // onShow.
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.clr_dialog_green_txt));

            }
        });

        alert.show();
    }

    /**
     * Launching the home screen intent moves the user out of the app without finishing this
     * activity.
     */
    private void setMinimisation() {
        Intent startMain = new Intent();
        startMain.setAction(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startActivity(startMain);
    }

    /**
     * Set by an error status and cleared by a playing status. While it is true, the first-load
     * IDLE does not start playback.
     */
    private boolean playerError=false;
    /**
     * Receives status strings while the activity is between onStart and onStop. The first IDLE
     * with no prior error starts the stream once. A later IDLE marks playback stopped. Trace:
     * launch, IDLE, then playStream runs and firstTimeLoad becomes false; PLAYING then sets the
     * pause icon. If ERROR comes first, firstTimeLoad stays true, so the next IDLE after a PLAYING
     * event calls playStream.
     */
    @Subscribe
    public void onEvent(String status) {


        switch (status) {
            case "PlaybackStatus_IDLE":
                if(firstTimeLoad) {
                    if(!playerError) {
                        playStream();
                        firstTimeLoad=false;
                    }
                }
                else
                {
                    isStreamPlaying=false;
                    imgPlay.setImageResource(R.mipmap.ic_play);
                }
                break;
            case "PlaybackStatus_ERROR":
                playerError=true;
                break;
            case "PlaybackStatus_PLAYING":
                playerError=false;
                break;
            default:
                break;
        }

        if (status.equals("PlaybackStatus_PLAYING")) {
            isStreamPlaying=true;
            imgPlay.setImageResource(R.mipmap.ic_pause);
        } else if (status.equals("PlaybackStatus_STOPPED")) {
            isStreamPlaying=false;
            imgPlay.setImageResource(R.mipmap.ic_play);
        } else if (status.equals("PlaybackStatus_PAUSED")) {
            isStreamPlaying=false;
            imgPlay.setImageResource(R.mipmap.ic_play);
        }

        // Only while home shows the audio PlayerFragment is it told to refresh. With video on,
        // home holds the video fragment instead.
        if(menuClickPos==0)
        {
            if(!Controller.getPrefVal(R.string.pref_is_video_on,getApplicationContext(),"0").equals("1")) {
                PlayerFragment.setPlayerView();
            }
        }
    }

    /**
     * Starts true for each new activity instance, so auto-play is tried again after the activity
     * is recreated.
     */
    private boolean firstTimeLoad=true;

    @Override
    public void onStart() {
        super.onStart();
        // EventBus rejects registering the same subscriber twice, so this must stay paired with
        // the unregister in onStop.
        EventBus.getDefault().register(this);

    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}

package com.obladex.shakthi;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork;
import com.obladex.shakthi.myvolley.VolleyResponseListener;
import com.obladex.shakthi.myvolley.VolleyUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {

  /**
   * Holds the single pending countdown to loadData; a new Timer replaces it on each connected
   * value, and it is cancelled on pause and on back.
   */
  Timer timer;
  ImageView imgLogo;
  TextView txtInternetChk;
  boolean isInternetConnect = false;

    private Disposable internetDisposable;

    @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_splash);

    imgLogo = findViewById(R.id.imgSplashLogo);
    TextView txtCopyRight = findViewById(R.id.txtCopyRight);
    txtInternetChk = findViewById(R.id.txtInternetChk);

    String strLanguage =
        Controller.getPrefVal(R.string.pref_lang_id, getApplicationContext(), "2");
    if (strLanguage.equals("1")) {
      txtCopyRight.setText(getResources().getString(R.string.si_lbl_splash_copyright));
    }

    // Wrapping the view in this target lets Glide play the GIF's frames rather than showing only a
    // still image.
    GlideDrawableImageViewTarget glideDrawableImageViewTarget =
        new GlideDrawableImageViewTarget(imgLogo);
    Glide.with(this).load(R.raw.logo_splash_gif).into(glideDrawableImageViewTarget);

  }

  void loadData() {

    // The URL is the stored service base, then the channel endpoint, then the query with the
    // access token and this app's channel name.
    String strUrl =
        Controller.getwServiceURL(getApplicationContext())
            + getResources().getString(R.string.ser_get_channel_id)
            + "?accessToken="
            + Controller.getAccessToken()
            + "&channelName="
            + getResources().getString(R.string.ser_get_appname);

    VolleyUtils.stringRequest(
        Request.Method.GET,
        strUrl,
        new VolleyResponseListener() {

          @Override
          public void onError(Object message) {
            Log.i("Response Error", "Kasun");
            // the splash line says so; the next resume loads the channel again
            txtInternetChk.setVisibility(View.VISIBLE);
            txtInternetChk.setText(getResources().getString(R.string.err_try_again));
          }

          @Override
          public void onResponse(Object response) {
            String strResponse = (String) response;
            Log.i("Response Success", strResponse);

            try {
              JSONArray jsonArray = new JSONArray(strResponse);
              // Only the first element is read; an empty array or a missing key throws
              // JSONException, which falls through to the same try-again text as a network error.
              JSONObject jsonResponse = jsonArray.getJSONObject(0);

              int channelId = jsonResponse.getInt("ChannelId");
              String telephone = jsonResponse.getString("Telephone");
              String smsShortCode = jsonResponse.getString("SmsShortCode");
              String channelDescription = jsonResponse.getString("ChannelDescription");
              double channelRating = jsonResponse.getDouble("ChannelRating");

              String strTopStoriesUrl = jsonResponse.getString("TopStoriesUrl");
              String strNewsUrl = jsonResponse.getString("NewsUrl");
              String strPromotionUrl = jsonResponse.getString("PromotionUrl");
              String strStreamingUrlMedium = jsonResponse.getString("StreamingUrlMedium");

              // Numbers are stored as strings through concatenation, so a ChannelId of 7 is kept
              // as "7" and a rating of 4.0 as "4.0"; readers must parse them back.
              Controller.putPrefVal(R.string.pref_channel_id, "" + channelId, SplashActivity.this);
              Controller.putPrefVal(
                  R.string.pref_sms_shortcode, smsShortCode, SplashActivity.this);
              Controller.putPrefVal(R.string.pref_telephone, telephone, SplashActivity.this);
              Controller.putPrefVal(
                  R.string.pref_channel_description, channelDescription, SplashActivity.this);

              Controller.putPrefVal(
                  R.string.pref_channel_topStoriesUrl, strTopStoriesUrl, SplashActivity.this);
              Controller.putPrefVal(R.string.pref_channel_newsUrl, strNewsUrl, SplashActivity.this);
              Controller.putPrefVal(
                  R.string.pref_channel_promotionUrl, strPromotionUrl, SplashActivity.this);
              Controller.putPrefVal(
                  R.string.pref_channel_streamingUrlMedium,
                  strStreamingUrlMedium,
                  SplashActivity.this);

              Controller.putPrefVal(
                  R.string.pref_channel_rating, "" + channelRating, SplashActivity.this);

              // finish() takes the splash off the back stack, so Back from MainActivity does not
              // return here.
              Intent intent = new Intent(SplashActivity.this, MainActivity.class);
              SplashActivity.this.startActivity(intent);
              SplashActivity.this.finish();

            } catch (JSONException e) {
              e.printStackTrace();
              txtInternetChk.setVisibility(View.VISIBLE);
              txtInternetChk.setText(getResources().getString(R.string.err_try_again));
            }
          }
        });
  }

    @Override protected void onResume() {
        super.onResume();
        // Connectivity is probed on the io scheduler, but values arrive on the main thread so the
        // view changes inside accept are allowed.
        internetDisposable = ReactiveNetwork.observeInternetConnectivity()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override public void accept(Boolean isConnectedToInternet) {
                        if (isConnectedToInternet) {
                            txtInternetChk.setVisibility(View.GONE);
                            // Cancelling the earlier Timer means a connection that flaps resets
                            // the countdown, and only the last connected value leads to a load.
                            if (timer != null) {
                                timer.cancel();
                            }
                            timer = new Timer();
                            timer.schedule(
                                    new TimerTask() {
                                        @Override
                                        public void run() {
                                            // This runs on the Timer's own background thread, not
                                            // the main thread, five seconds after the most recent
                                            // connected value.
                                            loadData();
                                        }
                                    },
                                    5 * 1000);
                        } else {
                            txtInternetChk.setVisibility(View.VISIBLE);
                            txtInternetChk.setText(getResources().getString(R.string.msg_no_internet));
                        }
                    }
                });
    }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // Cancelling here stops a still-pending load from opening MainActivity after the user has left
    // the splash.
    if (timer != null) {
      timer.cancel();
    }
    this.finish();
  }

    @Override protected void onPause() {
        safelyDispose(internetDisposable);
        // onResume observes again, and its first answer schedules the load anew
        if (timer != null) {
            timer.cancel();
        }
        super.onPause();
    }

    @Override protected void onDestroy() {
        // safelyDispose skips a subscription that onPause has already disposed, so calling it a
        // second time does nothing.
        safelyDispose(internetDisposable);
        super.onDestroy();
    }

    /**
     * Takes any number of subscriptions and ignores null entries, which covers a pause or destroy
     * that happens before onResume has ever subscribed.
     */
    private void safelyDispose(Disposable... disposables) {
        for (Disposable subscription : disposables) {
            if (subscription != null && !subscription.isDisposed()) {
                subscription.dispose();
            }
        }
    }
}

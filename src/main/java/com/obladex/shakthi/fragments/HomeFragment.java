/*
 * Shows three radio programs (on air, up next, later) fetched from the home-info service, and lets
 * a logged-in user follow or unfollow each one. onCreateView inflates the layout and calls setUI,
 * which binds every view, makes this fragment the click listener of the three follow labels and
 * then starts loadData. The asynchronous reply is parsed by setData, which fills the views and
 * stores each program's id and following flag in fields. onClick later reads those fields to flip
 * a label and send the follow or unfollow call; until a reply is parsed the ids stay 0 and the
 * flags false.
 */
package com.obladex.shakthi.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.obladex.shakthi.Controller;
import com.obladex.shakthi.R;
import com.obladex.shakthi.myvolley.VolleyResponseListener;
import com.obladex.shakthi.myvolley.VolleyUtils;
import com.obladex.shakthi.utils.LoginDialog;
import com.obladex.shakthi.utils.ServiceCommon;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment implements View.OnClickListener {

    /**
     * Captured in onCreateView; used for preference reads, the login dialog and follow calls after
     * that call returns.
     */
    Activity myActivity;
    ImageView imgOnAir, imgUpNext, imgLater;
    TextView txtOnAirCount, txtOnAirFollowStatus, txtOnAir, txtOnAirProgram, txtOnAirPeriod, txtOnAirDJ;
    TextView txtUpNextCount, txtUpNextFollowStatus, txtUpNext, txtUpNextProgram, txtUpNextPeriod, txtUpNextDJ;
    TextView txtLaterCount, txtLaterFollowStatus, txtLater, txtLaterProgram, txtLaterPeriod, txtLaterDJ;
    /**
     * Set in setUI from the stored login preference, with "-1" as the default.
     */
    private String isUserLogged = "-1";
    /**
     * Program ids from the latest setData, taken from positions 0, 1 and 2 of the "Programs"
     * array; zero until a reply is parsed.
     */
    private int onAirProID = 0, upNextProID = 0, LaterProID = 0;
    /**
     * Whether the user follows each program; setData sets them from the reply and onClick flips
     * them, and each label's text and background are kept in step with its flag.
     */
    private boolean onAirStatus = false, upNextStatus = false, LaterStatus = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        myActivity = getActivity();

        // Runs before the view is returned, so every view is bound before the request's reply can
        // reach setData.
        setUI(view);

        return view;
    }

    void setUI(View view) {

        isUserLogged = Controller.getPrefVal(R.string.pref_is_user_logged, myActivity, "-1");

        imgOnAir = view.findViewById(R.id.imgHomeOnAir);
        txtOnAirCount = view.findViewById(R.id.txt1_followers_count);
        txtOnAirFollowStatus = view.findViewById(R.id.txt1_followStatus);
        txtOnAir = view.findViewById(R.id.txt1ProOnAir);
        txtOnAirProgram = view.findViewById(R.id.txt1ProgramName);
        txtOnAirPeriod = view.findViewById(R.id.txt1ProgramPeriod);
        txtOnAirDJ = view.findViewById(R.id.txt1DjNames);

        imgUpNext = view.findViewById(R.id.imgHomeUpNext);
        txtUpNextCount = view.findViewById(R.id.txt2_followers_count);
        txtUpNextFollowStatus = view.findViewById(R.id.txt2_followStatus);
        txtUpNext = view.findViewById(R.id.txt2ProUpNext);
        txtUpNextProgram = view.findViewById(R.id.txt2ProgramName);
        txtUpNextPeriod = view.findViewById(R.id.txt2ProgramPeriod);
        txtUpNextDJ = view.findViewById(R.id.txt2DjNames);

        imgLater = view.findViewById(R.id.imgHomeLater);
        txtLaterCount = view.findViewById(R.id.txt3_followers_count);
        txtLaterFollowStatus = view.findViewById(R.id.txt3_followStatus);
        txtLater = view.findViewById(R.id.txt3ProUpNext);
        txtLaterProgram = view.findViewById(R.id.txt3ProgramName);
        txtLaterPeriod = view.findViewById(R.id.txt3ProgramPeriod);
        txtLaterDJ = view.findViewById(R.id.txt3DjNames);

        // All three labels share this fragment as listener; onClick tells them apart by comparing
        // the view reference.
        txtOnAirFollowStatus.setOnClickListener(this);
        txtUpNextFollowStatus.setOnClickListener(this);
        txtLaterFollowStatus.setOnClickListener(this);

        // Started last so every view that setData writes to is already bound.
        loadData();
    }

    void loadData() {

        // Query string built from the access token and the stored channel and user ids, each id
        // defaulting to "0"; for example channel 5 and user 12 give "&channelId=5&userId=12" after
        // the token.
        String serviceParam = "?accessToken=" + Controller.getAccessToken() +
                "&channelId=" + Controller.getPrefVal(R.string.pref_channel_id, getActivity(), "0") +
                "&userId=" + Controller.getPrefVal(R.string.pref_user_id, getActivity(), "0");

        // The full URL is the service base URL, then the home-info path resource, then the query
        // string; the reply body reaches the listener below.
        VolleyUtils.stringRequest(Request.Method.GET, Controller.getwServiceURL(getActivity().getApplicationContext()) + getResources().getString(R.string.ser_get_home_info) + serviceParam, new VolleyResponseListener() {
            @Override
            public void onError(Object object) {
                // Failures are only logged; the views keep their layout defaults and no retry is
                // made.
                Log.i("Response Error", "Robin");
            }

            @Override
            public void onResponse(Object response) {
                // The string request hands the body over as a String, so this cast holds.
                String res = (String) response;
                Log.i("Response Success", res);

                // a reply after the fragment has left has no resources to show with
                if (isAdded()) {
                    setData(res);
                }
            }
        });
    }

    /**
     * Fills the three program cards from the reply. It expects a "Programs" array with at least
     * three objects, each with at least three image URLs; a missing key or a shorter array throws
     * JSONException, which is printed, and every card from the failing point on keeps its previous
     * content.
     */
    void setData(String jRes) {
        try {

            JSONObject jObj = new JSONObject(jRes);
            JSONArray jArray = jObj.getJSONArray("Programs");

            // Position 0 of the array is the on-air program.
            JSONObject jOnAir = jArray.getJSONObject(0);
            // Entry 2 of the image list is the one shown; an empty string skips loading and keeps
            // the current image.
            String onAirUrl = jOnAir.getJSONArray("ProgramImageUrlList").getString(2);
            if (onAirUrl != null && onAirUrl.length() > 0)
                Picasso.get().load(onAirUrl).placeholder(R.mipmap.ic_launcher).error(R.mipmap.ic_launcher).into(imgOnAir);

            txtOnAirCount.setText(jOnAir.getString("NoOfFollowersDescription"));
            // Saved so onClick can send this id to the follow service.
            onAirProID = jOnAir.getInt("ProgramId");
            onAirStatus = jOnAir.getBoolean("FollowingStatus");
            // The follow state picks both the label text and its background drawable; onClick uses
            // the same pairs when it flips the state.
            if (onAirStatus == false) {
                txtOnAirFollowStatus.setText(getString(R.string.lbl_follow));
                txtOnAirFollowStatus.setBackgroundResource(R.drawable.draw_follow_status);
            } else {
                txtOnAirFollowStatus.setText(getString(R.string.lbl_following));
                txtOnAirFollowStatus.setBackgroundResource(R.drawable.draw_following_status);
            }
            txtOnAir.setText(jOnAir.getString("StatusDescription"));
            txtOnAirProgram.setText(jOnAir.getString("ProgramTitle"));
            txtOnAirPeriod.setText(jOnAir.getString("Period"));
            txtOnAirDJ.setText(jOnAir.getString("Djs"));


            // Position 1 is the next program, filled the same way as the on-air card.
            JSONObject jUpNext = jArray.getJSONObject(1);
            String upNextUrl = jUpNext.getJSONArray("ProgramImageUrlList").getString(2);
            if (upNextUrl != null && upNextUrl.length() > 0)
                Picasso.get().load(upNextUrl).placeholder(R.mipmap.ic_launcher).error(R.mipmap.ic_launcher).into(imgUpNext);

            txtUpNextCount.setText(jUpNext.getString("NoOfFollowersDescription"));
            upNextProID = jUpNext.getInt("ProgramId");
            upNextStatus = jUpNext.getBoolean("FollowingStatus");
            if (upNextStatus == false) {
                txtUpNextFollowStatus.setText(getString(R.string.lbl_follow));
                txtUpNextFollowStatus.setBackgroundResource(R.drawable.draw_follow_status);
            } else {
                txtUpNextFollowStatus.setText(getString(R.string.lbl_following));
                txtUpNextFollowStatus.setBackgroundResource(R.drawable.draw_following_status);
            }
            txtUpNext.setText(jUpNext.getString("StatusDescription"));
            txtUpNextProgram.setText(jUpNext.getString("ProgramTitle"));
            txtUpNextPeriod.setText(jUpNext.getString("Period"));
            txtUpNextDJ.setText(jUpNext.getString("Djs"));


            // Position 2 is the later program, filled the same way.
            JSONObject jLater = jArray.getJSONObject(2);
            String laterUrl = jLater.getJSONArray("ProgramImageUrlList").getString(2);
            if (laterUrl != null && laterUrl.length() > 0)
                Picasso.get().load(laterUrl).placeholder(R.mipmap.ic_launcher).error(R.mipmap.ic_launcher).into(imgLater);

            txtLaterCount.setText(jLater.getString("NoOfFollowersDescription"));
            LaterProID = jLater.getInt("ProgramId");
            LaterStatus = jLater.getBoolean("FollowingStatus");
            if (LaterStatus == false) {
                txtLaterFollowStatus.setText(getString(R.string.lbl_follow));
                txtLaterFollowStatus.setBackgroundResource(R.drawable.draw_follow_status);
            } else {
                txtLaterFollowStatus.setText(getString(R.string.lbl_following));
                txtLaterFollowStatus.setBackgroundResource(R.drawable.draw_following_status);
            }
            txtLater.setText(jLater.getString("StatusDescription"));
            txtLaterProgram.setText(jLater.getString("ProgramTitle"));
            txtLaterPeriod.setText(jLater.getString("Period"));
            txtLaterDJ.setText(jLater.getString("Djs"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {

        if (view == txtOnAirFollowStatus) {

            if (!Controller.getPrefVal(R.string.pref_is_user_logged, myActivity, "0").equals("1"))
                new LoginDialog(myActivity).showDialog();
            else {
                // For example, with the flag false the tap sets it true, the label reads
                // following, and followProgram gets (onAirProID, 1).
                if (onAirStatus == false) {
                    onAirStatus = true;
                    txtOnAirFollowStatus.setText(getString(R.string.lbl_following));
                    txtOnAirFollowStatus.setBackgroundResource(R.drawable.draw_following_status);

                    //call service for following status - 1 means follow
                    ServiceCommon.followProgram(myActivity, onAirProID, 1);
                } else if (onAirStatus == true) {
                    onAirStatus = false;
                    txtOnAirFollowStatus.setText(getString(R.string.lbl_follow));
                    txtOnAirFollowStatus.setBackgroundResource(R.drawable.draw_follow_status);

                    //call service for following status - 0 means unfollow
                    ServiceCommon.followProgram(myActivity, onAirProID, 0);
                }
            }
        }

        else if (view == txtUpNextFollowStatus) {

            // Same steps as the on-air branch, using the up-next flag and id.
            if (!Controller.getPrefVal(R.string.pref_is_user_logged, myActivity, "0").equals("1"))
                new LoginDialog(myActivity).showDialog();
            else {
                if (upNextStatus == false) {
                    upNextStatus = true;
                    txtUpNextFollowStatus.setText(getString(R.string.lbl_following));
                    txtUpNextFollowStatus.setBackgroundResource(R.drawable.draw_following_status);

                    //call service for following status - 1 means follow
                    ServiceCommon.followProgram(myActivity, upNextProID, 1);
                } else if (upNextStatus == true) {
                    upNextStatus = false;
                    txtUpNextFollowStatus.setText(getString(R.string.lbl_follow));
                    txtUpNextFollowStatus.setBackgroundResource(R.drawable.draw_follow_status);

                    //call service for following status - 0 means unfollow
                    ServiceCommon.followProgram(myActivity, upNextProID, 0);
                }
            }
        }

        else if (view == txtLaterFollowStatus) {

            // Same steps as the on-air branch, using the later flag and id.
            if (!Controller.getPrefVal(R.string.pref_is_user_logged, myActivity, "0").equals("1"))
                new LoginDialog(myActivity).showDialog();
            else {
                if (LaterStatus == false) {
                    LaterStatus = true;
                    txtLaterFollowStatus.setText(getString(R.string.lbl_following));
                    txtLaterFollowStatus.setBackgroundResource(R.drawable.draw_following_status);

                    //call service for following status - 1 means follow
                    ServiceCommon.followProgram(myActivity, LaterProID, 1);
                } else if (LaterStatus == true) {
                    LaterStatus = false;
                    txtLaterFollowStatus.setText(getString(R.string.lbl_follow));
                    txtLaterFollowStatus.setBackgroundResource(R.drawable.draw_follow_status);

                    //call service for following status - 0 means unfollow
                    ServiceCommon.followProgram(myActivity, LaterProID, 0);
                }
            }
        }

    }

}

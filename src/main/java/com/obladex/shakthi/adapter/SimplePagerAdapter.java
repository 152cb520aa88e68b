/*
 * Builds ViewPager pages from PagerModel items: type 2 pages parse the item's JSON string into a
 * program card with image, follower count, status, period, DJs, rating and a follow toggle, and
 * type 1 pages show the item's string as plain about text. Tapping the toggle calls followProgram,
 * which sends a GET request built from stored preferences and, on success, writes the new follower
 * count into that page's count view. Each page is its own view object, added in instantiateItem,
 * removed in destroyItem and matched by identity in isViewFromObject. The context must be an
 * Activity for the login dialog and error toasts.
 */
package com.obladex.shakthi.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.obladex.shakthi.Controller;
import com.obladex.shakthi.R;
import com.obladex.shakthi.model.PagerModel;
import com.obladex.shakthi.myvolley.VolleyResponseListener;
import com.obladex.shakthi.myvolley.VolleyUtils;
import com.obladex.shakthi.utils.CustomToast;
import com.obladex.shakthi.utils.LoginDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimplePagerAdapter extends PagerAdapter {

    private Context mContext;

    private ArrayList<PagerModel> data;
    private LayoutInflater mInflator = null;

    public SimplePagerAdapter(Context context, ArrayList<PagerModel> data) {
        this.mContext = context;
        this.data = data;
        mInflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {

        ViewGroup layout = null;
        // The type ID picks the layout; only 2 and 1 are handled.
        if (data.get(position).getTypeID() == 2) {
            layout = (ViewGroup) mInflator.inflate(R.layout.pager_layout, container, false);
            final ImageView imgHomeUpNext = layout.findViewById(R.id.imgHomeUpNext);
            final TextView txtUpNextCount = layout.findViewById(R.id.txt2_followers_count);
            final ImageView imgUpNextFollowStatus = layout.findViewById(R.id.txt2_followStatus);
            final TextView txtUpNextPro = layout.findViewById(R.id.txt2ProUpNext);

            final TextView txtProgramName = layout.findViewById(R.id.txt2ProgramName);
            final TextView txtProgramPeriod = layout.findViewById(R.id.txt2ProgramPeriod);
            final TextView txtDjNames = layout.findViewById(R.id.txt2DjNames);
            final TextView txtWith = layout.findViewById(R.id.txt2with);
            // Assigned from ProgramId inside the try and read later by the toggle listener.
            final int upNextProID;
            // Each type 2 page keeps its own follow flag for its toggle.
            final boolean[] upNextStatus = {false};

            final RatingBar bar = layout.findViewById(R.id.ratingBar);


            try {
                JSONObject nObj = new JSONObject(data.get(position).getjString());
                JSONArray imgArray = nObj.getJSONArray("ProgramImageUrlList");
                // Only the third image URL is used. With fewer than three entries getString
                // throws, the catch logs it, and the views after this line keep their layout
                // values with no toggle listener.
                String imgurl = imgArray.getString(2);

                if (imgurl != null) {
                    if (imgurl.length() > 0) {
                        // The application context ties the load to the app rather than this page;
                        // an empty URL skips the load and the layout image stays.
                        Glide.with(mContext.getApplicationContext())
                                .load(imgurl)
                                .placeholder(R.mipmap.bg_default_program)
                                .crossFade()
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into(imgHomeUpNext);
                    }
                }


                txtUpNextCount.setText(nObj.getString("NoOfFollowersDescription"));
                upNextProID = nObj.getInt("ProgramId");
                upNextStatus[0] = nObj.getBoolean("FollowingStatus");
                // The stored flag starts from FollowingStatus, so the first tap sends the opposite
                // of what the server reported; for false it sends 1.
                if (!upNextStatus[0]) {
                    txtUpNextCount.setTextColor(mContext.getResources().getColor(R.color.clr_mpl_follow));
                    imgUpNextFollowStatus.setBackgroundResource(R.mipmap.ic_prg_follow);
                } else {
                    txtUpNextCount.setTextColor(mContext.getResources().getColor(R.color.clr_prg_following));
                    imgUpNextFollowStatus.setBackgroundResource(R.mipmap.ic_prg_following);
                }

                txtUpNextPro.setText(nObj.getString("StatusDescription"));
                txtProgramName.setText(nObj.getString("ProgramTitle"));
                txtProgramPeriod.setText(nObj.getString("Period"));
                txtDjNames.setText(nObj.getString("Djs"));
                // Marks the DJ text selected, which a TextView needs before a marquee can scroll.
                txtDjNames.setSelected(true);

                if (nObj.getString("Djs").length() > 0) {
                    txtWith.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE rather than GONE keeps the label's space, so the layout does not
                    // shift when there are no DJs.
                    txtWith.setVisibility(View.INVISIBLE);
                }

                // The rating is read as a double and narrowed to the float that RatingBar takes.
                bar.setRating((float) nObj.getDouble("ProgramRating"));


                imgUpNextFollowStatus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Logged out: the login dialog, as for the other follow buttons. The icon
                        // flips at once, before the server answers. The follower count changes
                        // only when the request succeeds. Status 1 follows and 0 unfollows.
                        if (!Controller.getPrefVal(R.string.pref_is_user_logged, mContext, "0").equals("1")) {
                            new LoginDialog((Activity) mContext).showDialog();
                        } else if (!upNextStatus[0]) {
                            upNextStatus[0] = true;
                            followProgram(mContext, upNextProID, 1, txtUpNextCount);
                            imgUpNextFollowStatus.setBackgroundResource(R.mipmap.ic_prg_following);
                        } else if (upNextStatus[0]) {
                            upNextStatus[0] = false;
                            followProgram(mContext, upNextProID, 0, txtUpNextCount);
                            imgUpNextFollowStatus.setBackgroundResource(R.mipmap.ic_prg_follow);
                        }
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (data.get(position).getTypeID() == 1) {
            layout = (ViewGroup) mInflator.inflate(R.layout.pager_about, container, false);

            TextView txtAbout = layout.findViewById(R.id.txtAbout);
            txtAbout.setText(data.get(position).getjString());
        }


        // The page view itself is returned as its key, which isViewFromObject compares by
        // identity.
        container.addView(layout);
        return layout;
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        // The key is the page view returned by instantiateItem, so it can be removed directly.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public boolean isViewFromObject(final View view, final Object object) {
        return view == object;
    }


    /**
     * Writes only the new count into txt; the icon is left as the click set it.
     */
    void followProgram(final Context context, int proID, int programfollowStatus, final TextView txt) {

        // Channel, language and user ids come from preferences with defaults 0, 2 and 0; for
        // example programId 12 and status 1 end the query with &programId=12&followingStatus=1.
        String url = Controller.getwServiceURL(context) + context.getResources().getString(R.string.ser_set_following_program) + "?accessToken=" + Controller.getAccessToken() + "&channelId=" + Controller.getPrefVal(R.string.pref_channel_id, context, "0")
                + "&languageId=" + Controller.getPrefVal(R.string.pref_lang_id, context, "2") + "&userId=" + Controller.getPrefVal(R.string.pref_user_id, context, "0")
                + "&programId=" + proID + "&followingStatus=" + programfollowStatus;

        VolleyUtils.stringRequest(Request.Method.GET, url, new VolleyResponseListener() {
            @Override
            public void onResponse(Object response) {
                String res = (String) response;
                Log.i("Response Success", res);

                try {
                    JSONObject mainObj = new JSONObject(res);
                    // An error response may lack MPFollowingResult (opt gives null), and the status
                    // check below still shows its error.
                    JSONObject result = mainObj.optJSONObject("MPFollowingResult");
                    // Any status other than 1 shows ErrorDescription from the Error object in an
                    // error toast.
                    if (mainObj.getInt("ResultStatus") != 1) {
                        JSONObject err = mainObj.getJSONObject("Error");
                        new CustomToast((Activity) context, err.getString("ErrorDescription"), "e");
                    } else {
                        // On success the follower count text is replaced with NoOfFollowersF.
                        txt.setText(result.getString("NoOfFollowersF"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Object error) {
                // Failures are only logged, so the flipped icon and flag are not reverted.
                Log.i("Response Error", "Alex");
            }
        });

    }
}

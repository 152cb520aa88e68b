/*
 * Shows the stored nickname, or the unregistered label, and the default user icon at once. It then
 * asks the web service for the picture URL. If a non-empty URL comes back while the fragment is
 * still attached, Picasso loads it cropped to a circle. The request URL joins the service base
 * URL, the GetUserProfileImage path and four query parameters taken from preferences, each with
 * its own default.
 */
package com.obladex.shakthi.fragments;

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
import com.obladex.shakthi.utils.CircleTransform;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

/**
 * The logged-in user's nickname and picture. The picture URL comes from GetUserProfileImage as
 * plain text; an empty body means no picture, and the default user icon stays.
 */
public class ProfileFragment extends Fragment {

    View rootView;
    ImageView imgProfilePic;
    TextView txtProfileNickname;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_profile, container, false);
        setUI();
        return rootView;
    }

    void setUI() {
        imgProfilePic = rootView.findViewById(R.id.imgProfilePic);
        txtProfileNickname = rootView.findViewById(R.id.txtProfileNickname);
        // With no stored nickname the user sees the unregistered label.
        txtProfileNickname.setText(Controller.getPrefVal(R.string.pref_user_nickname, getActivity(),
                getResources().getString(R.string.str_unregistered)));
        // Set before the request, so something shows at once and stays when the request fails or
        // returns nothing.
        imgProfilePic.setImageResource(R.mipmap.ic_default_user);
        loadProfileImage();
    }

    void loadProfileImage() {
        // Missing preferences fall back to channel "0", language "2" and user "0", so a user who
        // never logged in asks with userId=0.
        String Url = Controller.getwServiceURL(getActivity()) + getResources().getString(R.string.ser_GetUserProfileImage) + "?accessToken=" + Controller.getAccessToken()
                + "&channelId=" + Controller.getPrefVal(R.string.pref_channel_id, getActivity(), "0")
                + "&languageId=" + Controller.getPrefVal(R.string.pref_lang_id, getActivity(), "2")
                + "&userId=" + Controller.getPrefVal(R.string.pref_user_id, getActivity(), "0");

        VolleyUtils.stringRequest(Request.Method.GET, Url, new VolleyResponseListener() {
            @Override
            public void onError(Object response) {
                // Errors are only logged and the default icon stays.
                Log.i("Response Error", "Profile image");
            }

            @Override
            public void onResponse(Object response) {
                // Trimmed, so a body of spaces or a trailing newline counts as empty and does not
                // reach Picasso as part of the URL.
                String jResponse = ((String) response).trim();
                Log.i("Response Success", jResponse);
                // The response can arrive after the fragment is detached; returning then keeps it
                // from touching the views of a fragment no longer shown.
                if (!isAdded()) {
                    return;
                }
                // setUI already shows the default icon, which an empty body leaves in place.
                if (!jResponse.isEmpty()) {
                    // NO_CACHE so a changed picture is fetched again, as in the drawer header.
                    Picasso.get().load(jResponse).networkPolicy(NetworkPolicy.NO_CACHE)
                            .placeholder(R.mipmap.ic_default_user).error(R.mipmap.ic_default_user)
                            .transform(new CircleTransform()).into(imgProfilePic);
                }
            }
        });
    }
}

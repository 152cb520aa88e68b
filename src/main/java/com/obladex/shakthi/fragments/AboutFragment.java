/*
 * Inflates the About layout and fills it once per view creation from preferences read through
 * Controller.getPrefVal. Nothing is fetched here, so the screen shows whatever was stored before
 * it opened. Text fields default to empty. The rating is parsed from text and shown both on the
 * RatingBar and as a number.
 */
package com.obladex.shakthi.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obladex.shakthi.Controller;
import com.obladex.shakthi.R;

/**
 * About the channel: the description, rating, telephone and SMS short code the splash stored.
 */
public class AboutFragment extends Fragment {

    View rootView;
    TextView txtAboutDescription, txtAboutRating, txtAboutTelephone, txtAboutSms;
    RatingBar ratingBarChannel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_about, container, false);
        // setUI reads rootView, so rootView must be assigned before this call.
        setUI();
        return rootView;
    }

    void setUI() {
        txtAboutDescription = rootView.findViewById(R.id.txtAboutDescription);
        ratingBarChannel = rootView.findViewById(R.id.ratingBarChannel);
        txtAboutRating = rootView.findViewById(R.id.txtAboutRating);
        txtAboutTelephone = rootView.findViewById(R.id.txtAboutTelephone);
        txtAboutSms = rootView.findViewById(R.id.txtAboutSms);

        txtAboutDescription.setText(Controller.getPrefVal(R.string.pref_channel_description, getActivity(), ""));
        txtAboutTelephone.setText(Controller.getPrefVal(R.string.pref_telephone, getActivity(), ""));
        txtAboutSms.setText(Controller.getPrefVal(R.string.pref_sms_shortcode, getActivity(), ""));

        // The splash stores the rating as the text of a double, e.g. "4.5".
        String rating = Controller.getPrefVal(R.string.pref_channel_rating, getActivity(), "0");
        // Stays 0 when the stored text is not a number, so "abc" leaves the bar empty and shows
        // "0.0".
        float fRating = 0;
        try {
            fRating = Float.parseFloat(rating);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        ratingBarChannel.setRating(fRating);
        // String.valueOf of the float, so a stored "4.5" shows "4.5" and "4" shows "4.0".
        txtAboutRating.setText(String.valueOf(fRating));
    }
}

/*
 * Shows the settings screen and keeps it in step with values stored through Controller's
 * preference helpers: a video switch, a Wi-Fi-only switch, three stream-quality radio buttons, two
 * language choices and a sign-out button. onCreate sets up the toolbar and then calls setUI, which
 * finds the views, loads the stored values into them and attaches listeners. changeLanguage picks
 * one of two sets of string resources from the stored language id. Each listener writes its value
 * to preferences as soon as the user acts, so there is no separate save step. Leaving by the home
 * arrow, the back key or sign-out starts MainActivity.
 */
package com.obladex.shakthi;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class SettingActivity extends AppCompatActivity implements View.OnClickListener {

    Switch btnVideo;
    Switch btnWifiOnly;
    Button btnSignOut;
    TextView txtLang1;
    TextView txtLang2;
    /**
     * Cached copies of stored preference strings. Their initial values equal the defaults passed
     * to getPrefVal, and setUI overwrites them from preferences before they are read.
     */
    String isVideoOn = "0";
    String langID = "2";
    String streamQA = "2";

    TextView lblLanguage, lblAudio, lblVideo;
    RadioButton rdBtnLow, rdBtnMedium, rdBtnHigh;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // setUI must run after setContentView, because every view it looks up lives in that
        // layout.
        setUI();
    }


    /**
     * Binds the views, shows the stored values in them and only then attaches listeners. Views
     * must be found before changeLanguage runs, since it sets text on nearly all of them.
     */
    void setUI() {
        btnVideo = findViewById(R.id.switchVideo);
        btnWifiOnly = findViewById(R.id.switchWifiOnly);
        btnSignOut = findViewById(R.id.btnSingOut);
        txtLang1 = findViewById(R.id.txtLang1);
        txtLang2 = findViewById(R.id.txtLang2);

        lblLanguage = findViewById(R.id.lblLanguage);
        lblAudio = findViewById(R.id.lblAudio);
        lblVideo = findViewById(R.id.lblVideo);

        RadioGroup rdioGrp = findViewById(R.id.rdBtnStream);
        rdBtnLow = findViewById(R.id.rdBtnLow);
        rdBtnMedium = findViewById(R.id.rdBtnMedium);
        rdBtnHigh = findViewById(R.id.rdBtnHigh);


        // Only a stored "1" turns the switch on; any other value, including the default "0",
        // leaves it off. The switch is set before its listener is attached below, so this
        // setChecked does not write the preference back.
        isVideoOn = Controller.getPrefVal(R.string.pref_is_video_on, getApplicationContext(), "0");
        btnVideo.setChecked(isVideoOn.equals("1"));
        // Labels are set here, once all the views it touches have been assigned above.
        changeLanguage();
        btnVideo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    Controller.putPrefVal(R.string.pref_is_video_on, "1", getApplicationContext());
                } else {
                    Controller.putPrefVal(R.string.pref_is_video_on, "0", getApplicationContext());
                }
            }
        });

        btnSignOut.setOnClickListener(this);
        txtLang1.setOnClickListener(this);
        txtLang2.setOnClickListener(this);
        // Both switches are shown but cannot be toggled by the user, though the video switch keeps
        // its listener.
        btnWifiOnly.setEnabled(false);
        btnVideo.setEnabled(false);
        langID = Controller.getPrefVal(R.string.pref_lang_id, getApplicationContext(), "2");
        streamQA = Controller.getPrefVal(R.string.pref_stream_qa, getApplicationContext(), "2");

        // Maps "1" to low, "2" to medium and "3" to high. Any other stored value leaves no button
        // checked. The group's listener is attached only afterwards, so this initial check does
        // not rewrite pref_stream_qa.
        if (streamQA.equals("1")) {
            rdBtnLow.setChecked(true);
        } else if (streamQA.equals("2")) {
            rdBtnMedium.setChecked(true);
        } else if (streamQA.equals("3")) {
            rdBtnHigh.setChecked(true);
        }

        // Highlights the selected language: its label gets the selection text colour on
        // colorPrimary, and the other gets the unselected colours. A value other than "1" or "2"
        // leaves both labels as the layout draws them.
        if (langID.equals("2")) {
            txtLang2.setTextColor(getResources().getColor(R.color.clr_sett_lang_selection));
            txtLang2.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            txtLang1.setTextColor(getResources().getColor(R.color.clr_sett_lang_unselection));
            txtLang1.setBackgroundColor(getResources().getColor(R.color.clr_sett_lang_unselection_bg));
        } else if (langID.equals("1")) {
            txtLang1.setTextColor(getResources().getColor(R.color.clr_sett_lang_selection));
            txtLang1.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            txtLang2.setTextColor(getResources().getColor(R.color.clr_sett_lang_unselection));
            txtLang2.setBackgroundColor(getResources().getColor(R.color.clr_sett_lang_unselection_bg));
        }

        // Each button stores its own digit as a string. A checkedId that matches no case, such as
        // -1 when the group is cleared, writes nothing.
        rdioGrp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case (R.id.rdBtnLow):
                        Controller.putPrefVal(R.string.pref_stream_qa, "1", getApplicationContext());
                        break;


                    case (R.id.rdBtnMedium):
                        Controller.putPrefVal(R.string.pref_stream_qa, "2", getApplicationContext());
                        break;

                    case (R.id.rdBtnHigh):
                        Controller.putPrefVal(R.string.pref_stream_qa, "3", getApplicationContext());
                        break;
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow closes this screen and starts MainActivity explicitly. The item is still
        // passed on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            startActivity(new Intent(this, MainActivity.class));
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // After the default back handling finishes this activity, MainActivity is started
        // explicitly.
        super.onBackPressed();
        startActivity(new Intent(this, MainActivity.class));

    }

    @Override
    public void onClick(View v) {
        // Sign-out resets the logged-in flag and user id to "0", replaces the nickname with the
        // unregistered label, and returns to MainActivity.
        if (v == btnSignOut) {
            Controller.putPrefVal(R.string.pref_is_user_logged, "0", getApplicationContext());
            Controller.putPrefVal(R.string.pref_user_id, "0", getApplicationContext());
            Controller.putPrefVal(R.string.pref_user_nickname, getResources().getString(R.string.str_unregistered), getApplicationContext());

            finish();
            startActivity(new Intent(this, MainActivity.class));
        } else if (v == txtLang1) {
            // Reads the language from preferences again rather than trusting the langID field.
            // Only a stored "2" switches to "1" and restyles the labels. For example, stored "2"
            // and a tap on txtLang1 stores "1", while a tap on an already selected language
            // changes nothing. changeLanguage runs in both cases.
            langID = Controller.getPrefVal(R.string.pref_lang_id, getApplicationContext(), "2");
            if (langID.equals("2")) {
                txtLang1.setTextColor(getResources().getColor(R.color.clr_sett_lang_selection));
                txtLang1.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                txtLang2.setTextColor(getResources().getColor(R.color.clr_sett_lang_unselection));
                txtLang2.setBackgroundColor(getResources().getColor(R.color.clr_sett_lang_unselection_bg));
                Controller.putPrefVal(R.string.pref_lang_id, "1", getApplicationContext());
            }
            changeLanguage();

        } else if (v == txtLang2) {
            // Mirrors the txtLang1 branch: only a stored "1" switches to "2".
            langID = Controller.getPrefVal(R.string.pref_lang_id, getApplicationContext(), "2");
            if (langID.equals("1")) {
                txtLang2.setTextColor(getResources().getColor(R.color.clr_sett_lang_selection));
                txtLang2.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                txtLang1.setTextColor(getResources().getColor(R.color.clr_sett_lang_unselection));
                txtLang1.setBackgroundColor(getResources().getColor(R.color.clr_sett_lang_unselection_bg));
                Controller.putPrefVal(R.string.pref_lang_id, "2", getApplicationContext());
            }
            changeLanguage();
        }
    }

    /**
     * Reads the language id on every call. "1" picks the string resources prefixed si_; any other
     * value, including the default "2", picks the unprefixed set. Both branches set the same nine
     * views, so a new label needs a line in each.
     */
    void changeLanguage() {
        if (Controller.getPrefVal(R.string.pref_lang_id, getApplicationContext(), "2").equals("1")) {
            lblLanguage.setText(getResources().getString(R.string.si_lbl_sett_language));
            lblAudio.setText(getResources().getString(R.string.si_lbl_sett_tit_audio));
            lblVideo.setText(getResources().getString(R.string.si_lbl_sett_tit_video));
            btnSignOut.setText(getResources().getString(R.string.si_lbl_signout));
            btnVideo.setText(getResources().getString(R.string.si_lbl_sett_visual_radio));
            btnWifiOnly.setText(getResources().getString(R.string.si_lbl_sett_Allow_video));

            rdBtnLow.setText(getResources().getString(R.string.si_lbl_sett_low));
            rdBtnMedium.setText(getResources().getString(R.string.si_lbl_sett_medium));
            rdBtnHigh.setText(getResources().getString(R.string.si_lbl_sett_high));

        } else {
            lblLanguage.setText(getResources().getString(R.string.lbl_sett_language));
            lblAudio.setText(getResources().getString(R.string.lbl_sett_tit_audio));
            lblVideo.setText(getResources().getString(R.string.lbl_sett_tit_video));
            btnSignOut.setText(getResources().getString(R.string.lbl_signout));
            btnVideo.setText(getResources().getString(R.string.lbl_sett_visual_radio));
            btnWifiOnly.setText(getResources().getString(R.string.lbl_sett_Allow_video));

            rdBtnLow.setText(getResources().getString(R.string.lbl_sett_low));
            rdBtnMedium.setText(getResources().getString(R.string.lbl_sett_medium));
            rdBtnHigh.setText(getResources().getString(R.string.lbl_sett_high));

        }
    }
}

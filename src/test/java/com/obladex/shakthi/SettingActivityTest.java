/*
 * Checks that SettingActivity keeps its choices. A second instance, built after clicking language
 * 1 and high quality, must show them, and the stored preferences must hold "1" and "3". Signing
 * out from that instance must then clear the login state and open MainActivity.
 */
package com.obladex.shakthi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /**
     * setup() runs create, start and resume, so each new instance reads the stored preferences
     * afresh.
     */
    static SettingActivity open() {
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    @Test
    public void languageAndQualityAreStoredAndSignOutLogsOut() {
        // Seeds a logged-in state so that the sign-out button has something to clear.
        TestSupport.logIn();
        SettingActivity a = open();
        a.findViewById(R.id.txtLang1).performClick();
        a.findViewById(R.id.rdBtnHigh).performClick();
        SettingActivity again = open();
        assertEquals(a.getString(R.string.si_lbl_sett_language), ((TextView) again.findViewById(R.id.lblLanguage)).getText().toString());
        assertTrue(((RadioButton) again.findViewById(R.id.rdBtnHigh)).isChecked());
        assertEquals("1", SignInTest.pref(R.string.pref_lang_id));
        assertEquals("3", SignInTest.pref(R.string.pref_stream_qa));
        again.findViewById(R.id.btnSingOut).performClick();
        assertEquals("0", SignInTest.pref(R.string.pref_is_user_logged));
        assertEquals(a.getString(R.string.str_unregistered), SignInTest.pref(R.string.pref_user_nickname));
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}

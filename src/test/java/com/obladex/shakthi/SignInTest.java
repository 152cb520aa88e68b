/*
 * Tests the sign-in paths against the local StationServer: the login dialog's routes, email
 * sign-up and its validation, Google sign-in fed a built account through the activity result,
 * cancellation, and the Facebook button. Successful paths are checked on both sides, through the
 * user record the server stored and the preferences the app wrote (assertLoggedInAs). setUp starts
 * the server and the prepared app state before every test.
 */
package com.obladex.shakthi;

import static com.obladex.shakthi.TestSupport.idleMainUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.Uri;
import android.widget.EditText;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.facebook.FacebookActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.ByteArrayInputStream;
import java.util.HashSet;
import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stationserver.StationServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    StationServer server;

    @Before
    public void setUp() {
        TestSupport.prepareApp();
        server = TestSupport.server();
    }

    static String pref(int key) {
        // The empty-string default makes an unset preference read as "", which
        // googleSignInFailureFinishes relies on.
        return Controller.getPrefVal(key, RuntimeEnvironment.getApplication(), "");
    }

    static void assertLoggedInAs(StationServer.User u) {
        assertEquals("1", pref(R.string.pref_is_user_logged));
        // Preferences hold strings, so the numeric id is compared as text.
        assertEquals("" + u.id, pref(R.string.pref_user_id));
        assertEquals(u.nickName, pref(R.string.pref_user_nickname));
    }

    static Intent route(Activity a, int opener, int item) {
        // Clicks the opener, then the item in the newest dialog; each call takes one intent off
        // the activity's started-activity queue.
        a.findViewById(opener).performClick();
        ShadowDialog.getLatestDialog().findViewById(item).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void loginDialogRoutesStartTheirScreens() {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((DrawerLayout) m.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        Intent mail = route(m, R.id.imgUserPic, R.id.txtLoginEmail);
        Intent fb = route(m, R.id.btnSingIn, R.id.txtLoginFacebook);
        Intent google = route(m, R.id.imgUserPic, R.id.txtLoginGoogle);
        assertEquals(UserSignUpActivity.class.getName(), mail.getComponent().getClassName());
        assertEquals(SocialLoginActivity.class.getName(), google.getComponent().getClassName());
        assertEquals(SocialLoginActivity.class.getName(), fb.getComponent().getClassName());
        // The missing-extra default is 0, so these checks also prove the extra was set: 2 for
        // Facebook, 3 for Google.
        assertEquals(2, fb.getIntExtra("regType", 0));
        assertEquals(3, google.getIntExtra("regType", 0));
    }

    /**
     * fields are username (the email), nickname, password and confirmation, in that order; at
     * least four are required.
     */
    static UserSignUpActivity signUp(UserSignUpActivity a, String... fields) {
        int[] ids = {R.id.etxtUsername, R.id.etxtNickname, R.id.etxtPassword, R.id.etxtConfirmPassword};
        for (int i = 0; i < ids.length; i++) ((EditText) a.findViewById(ids[i])).setText(fields[i]);
        a.findViewById(R.id.btnSignUp).performClick();
        return a;
    }

    @Test
    public void emailSignUpRegistersTheNicknameAndLogsIn() throws Exception {
        // nanoTime keeps the email unique, so the run never collides with an account the server
        // already holds.
        String mail = "sunny" + System.nanoTime() + "@example.com";
        UserSignUpActivity a = signUp(Robolectric.buildActivity(UserSignUpActivity.class).setup().get(),
                mail, "Sunny", "pw1", "pw1");
        // The activity finishes only after the server's reply has been handled, so waiting for it
        // orders the checks after registration.
        idleMainUntil(a::isFinishing, 10_000);
        assertEquals("Sunny", server.usersByEmail.get(mail).nickName);
        assertEquals("pw1", server.usersByEmail.get(mail).password); // the server takes it from the body only
        assertLoggedInAs(server.usersByEmail.get(mail));
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signUpMistakesShowTheError() {
        UserSignUpActivity a = Robolectric.buildActivity(UserSignUpActivity.class).setup().get();
        // Three failures in turn: an email with no @, a mismatched confirmation, and an empty
        // password shown as a field error instead of a toast.
        signUp(a, "sunny.example.com", "Sunny", "pw1", "pw1");
        assertEquals(a.getString(R.string.err_valid_email), ShadowToast.getTextOfLatestToast());
        signUp(a, "sunny@example.com", "Sunny", "pw1", "pw2");
        assertEquals(a.getString(R.string.err_password_mismatch), ShadowToast.getTextOfLatestToast());
        signUp(a, "sunny@example.com", "Sunny", "", "pw1");
        assertEquals("Can't be empty!", ((EditText) a.findViewById(R.id.etxtPassword)).getError().toString());
        // None of the rejected submits may close the screen.
        assertFalse(a.isFinishing());
    }

    static SocialLoginActivity social(int regType) {
        Application app = RuntimeEnvironment.getApplication(); // Android signs every installed package
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{new Signature("0a")};
        Intent i = new Intent(app, SocialLoginActivity.class).putExtra("regType", regType);
        return Robolectric.buildActivity(SocialLoginActivity.class, i).setup().get();
    }

    StationServer.User googleSignIn(SocialLoginActivity a, String photo) throws Exception {
        // Creating the activity with regType 3 has already started Google sign-in for a result;
        // the test captures that request.
        IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.auth.NO_IMPL", r.intent.getAction());
        String mail = "ann" + System.nanoTime() + "@example.com";
        // Builds an account with a unique email, the display name checked later and the given
        // photo URI.
        GoogleSignInAccount acc = GoogleSignInAccount.zaa("7", null, mail, "Ann Perera", null, null,
                Uri.parse(photo), 0L, "ann", new HashSet<>());
        // Delivers a successful result carrying the account under "googleSignInAccount", as the
        // sign-in screen would return it.
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", acc));
        // Waits for the image too, because it reaches the server after the user record; returning
        // earlier could yield a user without an image.
        idleMainUntil(() -> server.usersByEmail.containsKey(mail) && server.usersByEmail.get(mail).image != null, 10_000);
        return server.usersByEmail.get(mail);
    }

    @Test
    public void googleSignInRegistersSavesProfileAndLogsIn() throws Exception {
        SocialLoginActivity a = social(3);
        StationServer.User u = googleSignIn(a, "http://127.0.0.1:18080/img/a.png?sz=50");
        assertEquals("3", u.regType);
        assertEquals("Ann Perera", u.profile.get("fullName"));
        assertEquals(96, ImageIO.read(new ByteArrayInputStream(u.image)).getWidth()); // the photo; the default icon is 48 px
        assertLoggedInAs(u);
        assertTrue(a.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void googlePhotoWithoutSizeParameterIsUploaded() throws Exception {
        // Same flow as above, but the photo URL has no sz query parameter; the uploaded image must
        // still be the 96 px photo.
        StationServer.User u = googleSignIn(social(3), "http://127.0.0.1:18080/img/a.png");
        assertEquals(96, ImageIO.read(new ByteArrayInputStream(u.image)).getWidth());
    }

    @Test
    public void googleSignInFailureFinishes() {
        SocialLoginActivity a = social(3);
        // A cancelled result with no data must finish the activity without writing the login flag.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(a.isFinishing());
        assertEquals("", pref(R.string.pref_is_user_logged));
    }

    @Test
    public void facebookLoginButtonStartsFacebookLogin() {
        // Building the screen with regType 2 is enough to start the Facebook login for a result.
        SocialLoginActivity a = social(2);
        IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(64206, r.requestCode);
        assertEquals(FacebookActivity.class.getName(), r.intent.getComponent().getClassName());
    }
}

/*
 * Signs a user in with a Google or a Facebook account, chosen by the regType intent extra, then
 * registers that account with the app's web service and stores the result in preferences. onCreate
 * configures Google sign-in and then either launches its sign-in intent (3, the default) or logs
 * out any Facebook session and clicks the Facebook login button (2). Each path gathers profile
 * data, puts a profile upload into saveProfileAfterRegistration and calls userRegistration. When
 * the reply yields a user id, the id is stored, the runnable sends the profile, and MainActivity
 * opens. That runnable is the state the sign-in callbacks share with the registration reply.
 */
package com.obladex.shakthi;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.obladex.shakthi.myvolley.VolleyResponseListener;
import com.obladex.shakthi.myvolley.VolleyUtils;
import com.obladex.shakthi.utils.CustomToast;
import com.obladex.shakthi.utils.LoginDialog;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialLoginActivity extends AppCompatActivity {

    GoogleSignInClient mGoogleSignInClient;
    CallbackManager callbackManager;
    AccessToken accessToken;
    LoginButton loginButton;
    String TAG = "G+ TAG";
    /**
     * Request code that lets onActivityResult tell the Google sign-in result apart from results
     * meant for the Facebook callback manager.
     */
    private static final int RC_SIGN_IN = 9001;
    /**
     * PNG bytes of the photo shown in img, filled by registerGoogleAccount before they are
     * Base64-encoded for upload.
     */
    byte[] myFileBytes;
    String fileName;
    ImageView img;
    Target photoTarget; // Picasso holds targets weakly

    private String f_name, l_name, m_name, gender, profile_image, email_id, full_name, facebook_id;
    /**
     * Which sign-in path runs: 3 for Google, 2 for Facebook. It is read from the intent in
     * onCreate.
     */
    int regType = 0;
    // runs once the registration reply has stored the user's id, which saveProfile sends
    Runnable saveProfileAfterRegistration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Facebook SDK is initialized before the layout is inflated, because that layout holds
        // the Facebook LoginButton.
        FacebookSdk.sdkInitialize(getApplicationContext());
        setContentView(R.layout.activity_social_login);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        img = findViewById(R.id.img);


        // Without the extra, the Google path (3) is taken.
        regType = getIntent().getIntExtra("regType", 3);
        Log.i("regType", regType + "");


        // Logs a Base64 SHA digest of each signing certificate. Both exceptions are ignored, so a
        // failure here only means nothing is logged.
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        // Any regType other than 3 or 2 starts no sign-in, and the screen stays open until the
        // user leaves.
        if (regType == 3) {
            signIn();
        } else if (regType == 2) {
            // ----------------------  Facebook -----------------------------------------------------


            callbackManager = CallbackManager.Factory.create();
            // The button is never tapped by the user; performClick below starts the login once the
            // permissions and callback are set.
            loginButton = findViewById(R.id.login_button);
            loginButton.setReadPermissions(Arrays.asList(
                    "public_profile", "email", "user_birthday", "user_location"));
            // On success the access token is used for a profile request. Cancel and error both
            // close the activity without registering.
            LoginManager.getInstance().registerCallback(callbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {

                            GraphRequest request = GraphRequest.newMeRequest(
                                    loginResult.getAccessToken(),
                                    new GraphRequest.GraphJSONObjectCallback() {
                                        @Override
                                        public void onCompleted(
                                                JSONObject object,
                                                GraphResponse response) {
                                            Log.v("LoginActivity", response.toString());

                                            try {
                                                String birthdayText = "";

                                                // getString throws when email, gender or name is
                                                // absent, so a missing field lands in the catch and
                                                // no registration is sent. Birthday is optional and
                                                // stays empty when missing.
                                                String email = object.getString("email");
                                                if (object.has("birthday"))
                                                    birthdayText = object.getString("birthday");
                                                String genderText = object.getString("gender");
                                                String name = object.getString("name");

                                                // Gender is sent as a number: "male" gives 1,
                                                // "female" gives 2 (case ignored), and anything else
                                                // gives 0.
                                                int gen = 0;
                                                if (genderText.equalsIgnoreCase("male"))
                                                    gen = 1;
                                                else if (genderText.equalsIgnoreCase("female"))
                                                    gen = 2;

                                                Log.i("FBBB", email + "     " + birthdayText);

                                                // birthdayText and gen are reassigned above, so the
                                                // lambda needs these final copies.
                                                final String birthday = birthdayText;
                                                final int genderId = gen;
                                                // The runnable is stored before userRegistration so
                                                // the reply can run it. It sends the encoded name,
                                                // birthday and gender with no image, and the email
                                                // doubles as the nickname in the registration.
                                                saveProfileAfterRegistration = () -> saveProfile(Uri.encode(name), "", "", "0", "0", birthday, "" + genderId);
                                                userRegistration(email, "", email, "2");
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                            Bundle parameters = new Bundle();
                            // Limits the profile request to these fields; the keys read in
                            // onCompleted must be among them.
                            parameters.putString("fields", "id,name,email,gender,birthday");
                            request.setParameters(parameters);
                            request.executeAsync();


                        }

                        @Override
                        public void onCancel() {
                            finish();
                        }

                        @Override
                        public void onError(FacebookException exception) {
                            finish();
                        }
                    });

            accessToken = AccessToken.getCurrentAccessToken();

            // Any existing Facebook session is logged out first, so the click below starts a fresh
            // login and its callback.
            if (accessToken != null) {
                LoginManager.getInstance().logOut();
            }

            loginButton.performClick();

        }


    }


    @Override
    protected void onStart() {
        super.onStart();
        // Check for existing Google Sign In account
        GoogleSignIn.getLastSignedInAccount(this);
    }

    private void signIn() {
        // The sign-in screen's answer arrives in onActivityResult with RC_SIGN_IN.
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        } else {
            // Any other request code goes to the Facebook callback manager, which delivers the
            // LoginManager callbacks registered in onCreate. That manager is created only on the
            // Facebook path.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * getResult throws ApiException when sign-in failed or was cancelled, and the activity then
     * closes. On success the account photo is loaded first, and registration runs from the load
     * callbacks.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            Log.i("G+++ LogiNN", "" + account.getEmail() + "  " + account.getDisplayName() + "  " + account.getPhotoUrl());

            String photoUrl = String.valueOf(account.getPhotoUrl());

            // a photo URL with a size parameter asks for 200 px; any other is loaded as it is
            int sizeAt = photoUrl.indexOf("sz=");
            // Everything after "sz=" is replaced with 200. For example, "…/photo.jpg?sz=50"
            // becomes "…/photo.jpg?sz=200", and any parameters after sz are dropped too. A URL
            // without "sz=" is loaded unchanged.
            String sizedPhotoUrl = sizeAt < 0 ? photoUrl : photoUrl.substring(0, sizeAt + 3) + "200";


            // the photo loads asynchronously: register (and upload what img shows) once it has loaded or failed
            photoTarget = new Target() {

                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            img.setImageBitmap(bitmap);
                            registerGoogleAccount(account);
                        }

                        @Override
                        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                            registerGoogleAccount(account);
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {

                        }
                    };
            // Both the memory and network caches are bypassed, so the photo is fetched anew on
            // each sign-in.
            Picasso.get().load(sizedPhotoUrl).memoryPolicy(MemoryPolicy.NO_CACHE)
                    .networkPolicy(NetworkPolicy.NO_CACHE).placeholder(R.mipmap.ic_default_user)
                    .error(R.mipmap.ic_default_user)
                    .into(photoTarget);

        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
            finish();
        }
    }

    /**
     * Turns whatever img currently shows into PNG bytes, then Base64 and URI encoding, and
     * registers with regType "3". The cast needs img to hold a BitmapDrawable. fileName defaults
     * to "temp.jpg" when no name has been set.
     */
    private void registerGoogleAccount(GoogleSignInAccount account) {
            if (fileName == null)
                fileName = "temp.jpg";


            Bitmap myBitmap = Bitmap.createBitmap(((BitmapDrawable) img.getDrawable()).getBitmap());
            if (myBitmap != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument 100 has no effect on the output.
                myBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                myFileBytes = stream.toByteArray();
            }


            // NO_WRAP keeps the Base64 text on one line, and Uri.encode escapes its '+', '/' and
            // '=' so it survives as a query value.
            String imgStr = Uri.encode(Base64.encodeToString(myFileBytes, Base64.NO_WRAP));
            // The Google email is sent both as the email and as the nickname.
            saveProfileAfterRegistration = () -> saveProfile(Uri.encode(account.getDisplayName()), imgStr, fileName, "0", "0", "", "0");
            userRegistration(account.getEmail(), "", account.getEmail(), "3");
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Unlike the settings screen, the home arrow only closes this screen and starts
            // nothing.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Sends a GET request whose query carries the access token, channel, language, account and IP
     * address. Email and nickname are URI-encoded, while password and regType are appended as
     * given. A network error shows a retry toast, and a reply is parsed as JSON.
     */
    private void userRegistration(String email, String password, String nickName, String regType) {
        VolleyUtils.stringRequest(Request.Method.GET,
                Controller.getwServiceURL(getApplicationContext()) +
                        getResources().getString(R.string.ser_user_registration)
                        + "?accessToken=" + Controller.getAccessToken()
                        + "&channelId=" + Controller.getPrefVal(R.string.pref_channel_id, getApplicationContext(), "0")
                        + "&languageId=" + Controller.getPrefVal(R.string.pref_lang_id, getApplicationContext(), "2")
                        + "&email=" + Uri.encode(email)
                        + "&password=" + password
                        + "&nickName=" + Uri.encode(nickName)
                        + "&regType=" + regType
                        + "&ipAddress=" + LoginDialog.getIPAddress(true)
                        + "&physicalAddress=",

                new VolleyResponseListener() {
                    @Override
                    public void onError(Object message) {
                        Log.i("Response Error", "Tester");
                        new CustomToast(SocialLoginActivity.this, getResources().getString(R.string.err_try_again), "e");
                    }

                    @Override
                    public void onResponse(Object response) {
                        String resp = (String) response;
                        Log.i("Response Success", resp);
                        try {

                            JSONObject obj = new JSONObject(resp);
                            // A reply without ResultStatus or RegisteredUserInfo throws here and
                            // ends in the catch's retry toast.
                            int status = obj.getInt("ResultStatus");


                            if (status == 1) {

                                obj = obj.getJSONObject("RegisteredUserInfo");
                                int u_id = obj.getInt("UserId");
                                String nName = obj.getString("NickName");


                                // The user id must be stored before the runnable runs, because
                                // saveProfile reads pref_user_id into its URL. For example, a
                                // reply with UserId 42 stores "42", and the profile request then
                                // carries userId=42.
                                Controller.putPrefVal(R.string.pref_is_user_logged, "1", SocialLoginActivity.this);
                                Controller.putPrefVal(R.string.pref_user_id, "" + u_id, SocialLoginActivity.this);
                                Controller.putPrefVal(R.string.pref_user_nickname, nName, SocialLoginActivity.this);
                                saveProfileAfterRegistration.run();

                                Intent i = new Intent(SocialLoginActivity.this, MainActivity.class);
                                startActivity(i);

                                finish();

                            } else {

                                JSONObject userInfo = obj.getJSONObject("RegisteredUserInfo");
                                int u_id = userInfo.getInt("UserId");


                                // A status other than 1 still counts as signed in when UserId is
                                // non-zero. A zero id shows the server's ErrorDescription and
                                // leaves this screen open.
                                if (u_id != 0) {
                                    String nName = userInfo.getString("NickName");

                                    Controller.putPrefVal(R.string.pref_is_user_logged, "1", SocialLoginActivity.this);
                                    Controller.putPrefVal(R.string.pref_user_id, "" + u_id, SocialLoginActivity.this);
                                    Controller.putPrefVal(R.string.pref_user_nickname, nName, SocialLoginActivity.this);
                                    saveProfileAfterRegistration.run();

                                    Intent i = new Intent(SocialLoginActivity.this, MainActivity.class);
                                    startActivity(i);

                                    finish();


                                } else {

                                    obj = obj.getJSONObject("Error");
                                    new CustomToast(SocialLoginActivity.this,
                                            obj.getString("ErrorDescription"), "e");

                                }
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                            new CustomToast(SocialLoginActivity.this, getResources().getString(R.string.err_try_again), "e");
                        }
                    }
                });
    }


    /**
     * Uploads profile fields with a GET request. userId comes from preferences, so this must run
     * after registration has stored it. The arguments are pasted into the query as given, so
     * callers encode the name and image themselves; nickName is always sent empty. The reply is
     * only logged.
     */
    void saveProfile(String fullName, String userImage64Base, String userFileName,
                     String countryId, String phoneNo, String dateOfBirth, String genderId) {
        VolleyUtils.stringRequest(Request.Method.GET,
                Controller.getwServiceURL(getApplicationContext()) +
                        getResources().getString(R.string.ser_SetUserProfileInfo)
                        + "?accessToken=" + Controller.getAccessToken()
                        + "&channelId=" + Controller.getPrefVal(R.string.pref_channel_id, getApplicationContext(), "0")
                        + "&languageId=" + Controller.getPrefVal(R.string.pref_lang_id, getApplicationContext(), "2")
                        + "&userId=" + Controller.getPrefVal(R.string.pref_user_id, getApplicationContext(), "0")

                        + "&nickName="
                        + "&fullName=" + fullName
                        + "&userImage64Base=" + userImage64Base
                        + "&userFileName=" + userFileName
                        + "&countryId=" + countryId
                        + "&phoneNo=" + phoneNo
                        + "&dateOfBirth=" + dateOfBirth
                        + "&GenderId=" + genderId,


                new VolleyResponseListener() {
                    @Override
                    public void onError(Object message) {
                        Log.i("Response Error", "Tester");
                    }

                    @Override
                    public void onResponse(Object response) {
                        String resp = (String) response;
                        Log.i("Response Success", resp);

                    }
                });
    }


}

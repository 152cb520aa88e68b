/*
 * Registers a new user from a form with email, password, password confirmation and nickname. A
 * Sign-up click runs isFormValidate and, only if it passes, userRegistration with the trimmed
 * field values. A result status of 1 stores the new user's login preferences and opens
 * MainActivity; any other status shows the server's error text. Cancel, the Up button and Back all
 * lead to MainActivity.
 */
package com.obladex.shakthi;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.obladex.shakthi.myvolley.VolleyResponseListener;
import com.obladex.shakthi.myvolley.VolleyUtils;
import com.obladex.shakthi.utils.CustomToast;
import com.obladex.shakthi.utils.LoginDialog;

import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSignUpActivity extends AppCompatActivity implements View.OnClickListener {

  Button btnCancel;
  Button btnSignUp;
  EditText etxtUserName;
  EditText etxtPassword;
  EditText etxtNickname;
  EditText etxtConfirmPassword;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_signup);

    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    // Show the Up button
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setDisplayShowHomeEnabled(true);
      getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    setUI();

  }

  void setUI() {
    btnCancel = findViewById(R.id.btnCancel);
    btnSignUp = findViewById(R.id.btnSignUp);
    etxtUserName = findViewById(R.id.etxtUsername);
    etxtPassword = findViewById(R.id.etxtPassword);
    etxtNickname = findViewById(R.id.etxtNickname);
    etxtConfirmPassword = findViewById(R.id.etxtConfirmPassword);

    btnCancel.setOnClickListener(this);
    btnSignUp.setOnClickListener(this);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    // The Home case finishes and opens MainActivity but still falls through to super, whose return
    // value is passed back for every item.
    switch (item.getItemId()) {

      // Respond to the action bar's Up/Home button
      case android.R.id.home:
        {
          UserSignUpActivity.this.finish();
          UserSignUpActivity.this.startActivity(
              new Intent(UserSignUpActivity.this, MainActivity.class));
          break;
        }
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onBackPressed() {
    // The default Back handling closes this screen; MainActivity is then started explicitly, as
    // Cancel and Up do.
    super.onBackPressed();
    startActivity(new Intent(UserSignUpActivity.this, MainActivity.class));
  }

  @Override
  public void onClick(View v) {
    if (v == btnCancel) {
      UserSignUpActivity.this.finish();
      UserSignUpActivity.this.startActivity(
          new Intent(UserSignUpActivity.this, MainActivity.class));
    } else if (v == btnSignUp) {
      if (isFormValidate()) {
        userRegistration(
            etxtUserName.getText().toString().trim(),
            etxtPassword.getText().toString().trim(),
            etxtNickname.getText().toString().trim(),
            "1");
      }
    }
  }

  boolean isFormValidate() {

    // Checks run in order and stop at the first failure: empty email, bad email format, an empty
    // password or confirmation, then mismatch. Because of short-circuiting, an empty password
    // marks only that field, and the confirmation gets its error on a later attempt.
    if (!isEmptyEditText(etxtUserName, "")) {
      if (!isValidEmail(etxtUserName.getText().toString().trim())) {

        new CustomToast(this, getResources().getString(R.string.err_valid_email), "w");
        return false;
      } else if (!isEmptyEditText(etxtPassword, "") && !isEmptyEditText(etxtConfirmPassword, "")) {
        // Both sides are trimmed, so "abc" and "abc " match; the trimmed password is also the one
        // sent.
        if (!etxtPassword
            .getText()
            .toString()
            .trim()
            .equals(etxtConfirmPassword.getText().toString().trim())) {

          new CustomToast(
              this, getResources().getString(R.string.err_password_mismatch), "w");

          return false;
        }
      } else {
        return false;
      }

    } else {
      return false;
    }

    return true;
  }

  private void userRegistration(
      String strEmail, String strPassword, String strNickname, String strRegType) {

    String strUrl =
        Controller.getwServiceURL(getApplicationContext())
            + getResources().getString(R.string.ser_user_registration)
            + "?accessToken="
            + Controller.getAccessToken()
            + "&channelId="
            + Controller.getPrefVal(R.string.pref_channel_id, getApplicationContext(), "0")
            + "&languageId="
            + Controller.getPrefVal(R.string.pref_lang_id, getApplicationContext(), "2")
            + "&email="
            + Uri.encode(strEmail)
            + "&nickName="
            + Uri.encode(strNickname)
            + "&regType="
            + strRegType
            + "&ipAddress="
            + LoginDialog.getIPAddress(true)
            + "&physicalAddress=";

    // the password goes in the POST body, where server and proxy logs do not record it
    VolleyUtils.stringRequest(
        Request.Method.POST,
        strUrl,
        Collections.singletonMap("password", strPassword),
        new VolleyResponseListener() {

          @Override
          public void onError(Object message) {
            Log.i("Response Error", "Kasun");
            new CustomToast(UserSignUpActivity.this, getResources().getString(R.string.err_try_again), "e");
          }

          @Override
          public void onResponse(Object response) {
            String strResponse = (String) response;
            Log.i("Response Success", strResponse);

            try {
              JSONObject jsonResponse = new JSONObject(strResponse);
              int intResultStatus = jsonResponse.getInt("ResultStatus");
              // Only status 1 counts as success; any other value is expected to carry an Error
              // object whose description is shown to the user unchanged.
              if (intResultStatus == 1) {
                JSONObject jsonRegisteredUserInfo = jsonResponse.getJSONObject("RegisteredUserInfo");

                int userId = jsonRegisteredUserInfo.getInt("UserId");
                String strNickName = jsonRegisteredUserInfo.getString("NickName");

                // region <Login Preference>
                Controller.putPrefVal(R.string.pref_is_user_logged, "1", UserSignUpActivity.this);
                Controller.putPrefVal(R.string.pref_user_id, "" + userId, UserSignUpActivity.this);
                Controller.putPrefVal(R.string.pref_user_nickname, strNickName, UserSignUpActivity.this);
                // endregion

                Intent intent = new Intent(UserSignUpActivity.this, MainActivity.class);
                UserSignUpActivity.this.startActivity(intent);
                UserSignUpActivity.this.finish();

              } else {
                JSONObject jsonObjError = jsonResponse.getJSONObject("Error");
                String  strErrorDescription = jsonObjError.getString("ErrorDescription");

                new CustomToast(UserSignUpActivity.this, strErrorDescription, "e");
              }
            } catch (JSONException e) {
              e.printStackTrace();
              new CustomToast(UserSignUpActivity.this, getResources().getString(R.string.err_try_again), "e");
            }
          }
        });
  }

  //<editor-fold desc = "EditText">

  boolean isEmptyEditText(EditText editText, String strMsg) {

    // Whitespace-only input counts as empty: the field shows "Can't be empty!" and the method
    // returns true, which callers read as failure.
    if (editText.getText().toString().trim().length() == 0) {
      editText.setError("Can't be empty!");
      return true;
    }
    return false;
  }

  public static boolean isValidEmail(CharSequence target) {
    // A null value is rejected up front; otherwise the whole value must match the platform email
    // pattern, not just part of it.
    if (target == null) {
      return false;
    } else {
      return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }
  }

  //</editor-fold>

}

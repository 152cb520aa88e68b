/*
 * Asks the web service to set whether the user follows a program, using a GET request. Its query
 * carries the access token, the channel, language and user ids from preferences (defaulting to
 * "0", "2" and "0"), and the program id and status. The reply is handled asynchronously in the
 * Volley listener: a JSON result whose ResultStatus is not 1 shows the service's error description
 * in a CustomToast.
 */
package com.obladex.shakthi.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.obladex.shakthi.Controller;
import com.obladex.shakthi.R;
import com.obladex.shakthi.myvolley.VolleyResponseListener;
import com.obladex.shakthi.myvolley.VolleyUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceCommon {

    /**
     * The context is cast to Activity only when the service reports a failure, so a context that
     * is not an Activity fails inside the callback rather than at this call.
     */
    public static void followProgram(final Context context, int pgm_Id, int follow_status){

        String url = Controller.getwServiceURL(context)+context.getResources().getString(R.string.ser_set_following_program)+"?" +
                "accessToken="+ Controller.getAccessToken()+"&" +
                "channelId="+ Controller.getPrefVal(R.string.pref_channel_id,context,"0")+"&" +
                "languageId="+Controller.getPrefVal(R.string.pref_lang_id,context,"2")+"&" +
                "userId="+ Controller.getPrefVal(R.string.pref_user_id,context,"0")+"&" +
                "programId="+pgm_Id+"&" +
                "followingStatus="+follow_status;

        VolleyUtils.stringRequest(Request.Method.GET, url,new VolleyResponseListener() {
            @Override
            public void onError(Object message) {
                Log.i("Response Error",  "Marlow");
            }

            @Override
            public void onResponse(Object response) {

                Log.i("Response Success",(String) response);

                // parsing the response
                try {
                    JSONObject jobj = new JSONObject((String) response);
                    // A reply without a ResultStatus or Error key throws JSONException, which is
                    // caught below and only printed.
                    if(jobj.getInt("ResultStatus")!=1){
                        JSONObject jobj_err = jobj.getJSONObject("Error");

                        new CustomToast((Activity) context,jobj_err.getString("ErrorDescription"),"e");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}

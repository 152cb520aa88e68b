/*
 * Keeps a static reference to the running Application so static helpers elsewhere, such as
 * VolleyUtils, can reach one shared Volley queue, and starts Firebase at launch. Its static
 * helpers read and write string preferences in a private file named after the package, keyed by
 * string resources. They also supply the web service base URL and access token that request URLs
 * are built from.
 */
package com.obladex.shakthi;

import android.app.Application;
import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.firebase.FirebaseApp;

public class Controller extends Application {

    /**
     * Set in onCreate and null until the application object has been created, so getInstance must
     * not be used before that.
     */
    private static Controller instance;
    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // no manifest merger here: Firebase's init provider never runs, so the app starts it
        FirebaseApp.initializeApp(this);
    }

    public static Controller getInstance() {
        return instance;
    }

    // one Volley queue for the whole app
    public synchronized RequestQueue getRequestQueue() {
        // The lazy check runs under the method's lock, so concurrent first calls still build only
        // one queue.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        return requestQueue;
    }

    /**
     * The key is the text of keyResId, not the id number, and defaultValue comes back when no
     * value is stored under it.
     */
    public static String getPrefVal(int keyResId, Context context, String defaultValue) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getString(context.getString(keyResId), defaultValue);
    }

    public static void putPrefVal(int keyResId, String value, Context context) {
        // apply writes to disk asynchronously, but a getPrefVal right after already sees the new
        // value in memory.
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString(context.getString(keyResId), value).apply();
    }

    public static String getwServiceURL(Context context) {
        return context.getString(R.string.w_service_url);
    }

    /**
     * Returns a fixed value that request builders such as ProfileFragment append as the
     * accessToken query parameter.
     */
    public static String getAccessToken() {
        return "a1b2c3d4e5";
    }
}

/*
 * Static helpers build Volley string, JSON object and JSON array requests, route both outcomes to
 * a VolleyResponseListener, and add them to the shared queue from Controller. Responses arrive as
 * Object, so callers cast to the type matching the helper: String, JSONObject or JSONArray. Errors
 * always arrive as the error's toString text.
 */
package com.obladex.shakthi.myvolley;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.obladex.shakthi.Controller;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class VolleyUtils {

    private static void add(Request<?> request) {
        // Needs the Application already created, since getInstance is null before
        // Controller.onCreate.
        Controller.getInstance().getRequestQueue().add(request);
    }

    public static void stringRequest(int method, String url, final VolleyResponseListener listener) {
        // With null params no form body is sent.
        stringRequest(method, url, null, listener);
    }

    // params go in the form body (what a URL must not carry, such as a password)
    public static void stringRequest(int method, String url, final Map<String, String> params, final VolleyResponseListener listener) {
        add(new StringRequest(method, url, listener::onResponse, error -> listener.onError(error.toString())) {
            @Override
            protected Map<String, String> getParams() {
                // Volley reads this only when it builds the body of a POST or PUT request.
                return params;
            }
        });
    }

    public static void make_jObjRequest(String url, JSONObject body, final VolleyResponseListener listener) {
        // The method follows the body: null means GET, and any body means POST with that JSON.
        add(new JsonObjectRequest(body == null ? Request.Method.GET : Request.Method.POST, url, body,
                listener::onResponse, error -> listener.onError(error.toString())));
    }

    public static void make_jArrRequest(String url, JSONArray body, final VolleyResponseListener listener) {
        add(new JsonArrayRequest(body == null ? Request.Method.GET : Request.Method.POST, url, body,
                listener::onResponse, error -> listener.onError(error.toString())));
    }
}

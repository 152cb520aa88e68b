/*
 * Callback pair used by VolleyUtils: onResponse gets the parsed body and onError gets the error's
 * text.
 */
package com.obladex.shakthi.myvolley;

public interface VolleyResponseListener {

    void onError(Object message);

    void onResponse(Object response);
}

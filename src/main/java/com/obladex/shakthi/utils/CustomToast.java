/*
 * Shows a long toast with a coloured, padded, centred white label. All of the work happens in the
 * constructor, which picks the colour from the type, builds a TextView and shows it at once. A
 * null activity shows nothing.
 */
package com.obladex.shakthi.utils;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.obladex.shakthi.R;

/**
 * Shows the message as soon as it is made. Type "s" (success), "w" (warning) or "e" (error) picks
 * the background colour.
 */
public class CustomToast {

    public CustomToast(Activity activity, String message, String type) {
        if (activity == null) {
            return;
        }
        // Success is the default, so "s", null or any unknown type gets the success colour.
        int colour = R.color.clr_toast_success;
        if ("w".equals(type)) {
            colour = R.color.clr_toast_warning;
        } else if ("e".equals(type)) {
            colour = R.color.clr_toast_error;
        }
        // 12 dp in pixels: at density 2.0 this is 24 px, and the left and right sides get twice
        // that, 48 px.
        int pad = (int) (12 * activity.getResources().getDisplayMetrics().density);
        TextView view = new TextView(activity);
        view.setText(message);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        view.setPadding(pad * 2, pad, pad * 2, pad);
        view.setBackgroundColor(ContextCompat.getColor(activity, colour));

        // makeText sets the duration, and setView then swaps in the coloured label, which carries
        // the visible text.
        Toast toast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
        toast.setView(view);
        toast.show();
    }
}

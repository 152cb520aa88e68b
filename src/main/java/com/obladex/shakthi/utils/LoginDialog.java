/*
 * Offers the login choices in a dialog and starts the chosen sign-up or social login screen.
 * showDialog builds the dialog and registers this object as click listener on four views. onClick
 * closes the dialog and then starts an activity that depends on the clicked view. showDialog must
 * run before any click, because onClick dismisses the dialog field. The static getIPAddress helper
 * is independent of the dialog and walks the device's network interfaces.
 */
package com.obladex.shakthi.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.Window;

import com.obladex.shakthi.R;
import com.obladex.shakthi.SocialLoginActivity;
import com.obladex.shakthi.UserSignUpActivity;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The ways in: e-mail sign-up, Facebook (regType 2) or Google (regType 3) through SocialLoginActivity.
 */
public class LoginDialog implements View.OnClickListener {
    /**
     * Hosts the dialog and starts the next activity.
     */
    Activity activity;
    Dialog dialog;

    public LoginDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * Each call creates a new dialog and overwrites the field, so onClick dismisses the most
     * recent one.
     */
    public void showDialog() {
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_login);
        dialog.setCancelable(true);
        dialog.findViewById(R.id.txtLoginEmail).setOnClickListener(this);
        dialog.findViewById(R.id.txtLoginFacebook).setOnClickListener(this);
        dialog.findViewById(R.id.txtLoginGoogle).setOnClickListener(this);
        dialog.findViewById(R.id.txtLoginClose).setOnClickListener(this);
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // The dialog closes for every click before any branch runs, so the close view, which
        // matches no branch, only dismisses.
        dialog.dismiss();
        int id = v.getId();
        if (id == R.id.txtLoginEmail) {
            activity.startActivity(new Intent(activity, UserSignUpActivity.class));
        } else if (id == R.id.txtLoginFacebook) {
            // SocialLoginActivity reads the int extra "regType" to choose the provider.
            activity.startActivity(new Intent(activity, SocialLoginActivity.class).putExtra("regType", 2));
        } else if (id == R.id.txtLoginGoogle) {
            activity.startActivity(new Intent(activity, SocialLoginActivity.class).putExtra("regType", 3));
        }
    }

    /** First non-loopback address of this device, IPv4 or IPv6 (without the %zone), "" if none. */
    public static String getIPAddress(boolean useIPv4) {
        // Any failure, such as a platform error while listing interfaces, is printed and the
        // method falls through to return "".
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    // Loopback addresses are skipped. With useIPv4 true only Inet4Address values
                    // pass, and with false only the others.
                    if (addr.isLoopbackAddress() || (addr instanceof Inet4Address) != useIPv4) {
                        continue;
                    }
                    String host = addr.getHostAddress();
                    // IPv6 link-local text can end in a zone such as "%wlan0": "fe80::1%wlan0"
                    // becomes "fe80::1".
                    int zone = host.indexOf('%');
                    // The first match in enumeration order is returned, so the result depends on
                    // the order of interfaces and addresses.
                    return zone < 0 ? host : host.substring(0, zone);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}

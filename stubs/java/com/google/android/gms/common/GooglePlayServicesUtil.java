// Stand-in for Google Play services: the error dialog shown when Google sign-in fails; it says sign-in
// isn't available (a stand-in because Google sign-in is not rebuilt here: play-services-base is served,
// but its client can't connect without Google Play services on the device, and Plus is not served).
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public class GooglePlayServicesUtil {

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setTitle("Google sign-in")
                .setMessage("Google sign-in isn't available: no Google account is signed in (error " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}

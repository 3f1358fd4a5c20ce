// Stand-in for Google Play services: the error dialog shown when Google sign-in fails; it says sign-in
// isn't available (no registry serves it).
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

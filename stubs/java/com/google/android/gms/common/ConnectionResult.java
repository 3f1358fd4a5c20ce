// Stand-in for Google Play services: the outcome of a failed GoogleApiClient connection; it never offers a
// resolution (a stand-in because Google sign-in is not rebuilt here: play-services-base is served,
// but its client can't connect without Google Play services on the device, and Plus is not served).
package com.google.android.gms.common;

import android.app.PendingIntent;

public class ConnectionResult {

    public static final int SIGN_IN_REQUIRED = 4;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public boolean hasResolution() {
        return false;
    }

    public PendingIntent getResolution() {
        return null;
    }

    public int getErrorCode() {
        return errorCode;
    }
}

// Stand-in for Google Play services: the outcome of a failed GoogleApiClient connection; it never offers a
// resolution (no registry serves it).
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

// Stand-in for the Crashlytics SDK: reports are only written to the log (no registry serves it).
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void log(String msg) {
        Log.i("Crashlytics", String.valueOf(msg));
    }

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "logged exception", throwable);
    }
}

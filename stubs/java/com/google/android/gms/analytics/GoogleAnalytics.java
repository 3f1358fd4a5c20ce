// Stand-in for Google Analytics (Play services): settings and trackers that only log (no registry serves it).
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {

    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics();
    }

    public void setLocalDispatchPeriod(int seconds) {
        Log.d("Analytics", "dispatch period " + seconds + " s");
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}

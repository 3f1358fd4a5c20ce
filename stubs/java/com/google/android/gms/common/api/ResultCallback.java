// Stand-in for Google Play services: receives the result of a PendingResult
// (a stand-in because Google sign-in is not rebuilt here: play-services-base is served,
// but its client can't connect without Google Play services on the device, and Plus is not served).
package com.google.android.gms.common.api;

public interface ResultCallback<R> {

    void onResult(R result);
}

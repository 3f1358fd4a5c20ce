// Stand-in for Google Play services: a result that is already there; setResultCallback hands it over at once
// (a stand-in because Google sign-in is not rebuilt here: play-services-base is served,
// but its client can't connect without Google Play services on the device, and Plus is not served).
package com.google.android.gms.common.api;

public class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<R> callback) {
        callback.onResult(result);
    }
}

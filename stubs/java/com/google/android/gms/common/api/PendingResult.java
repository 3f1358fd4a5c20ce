// Stand-in for Google Play services: a result that is already there; setResultCallback hands it over at once
// (no registry serves it).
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

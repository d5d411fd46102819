/*
 * Stand-in for Google Play services' Wearable data layer, which only runs against the Play services
 * app on a watch: the result of a data layer call. The stand-in's calls complete at once, so the callback is
 * handed the result as soon as it is set.
 */
package com.google.android.gms.common.api;

public class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}

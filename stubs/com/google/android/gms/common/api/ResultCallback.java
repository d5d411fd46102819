/*
 * Stand-in for Google Play services' Wearable data layer, which only runs against the Play services
 * app on a watch: receives the result of a PendingResult.
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}

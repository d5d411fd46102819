/*
 * Stand-in for Google Play services' Wearable data layer, which only runs against the Play services
 * app on a watch: the handle of an API that a GoogleApiClient is built with.
 */
package com.google.android.gms.common.api;

/**
 * Not generic here, unlike the Play services Api.
 */
public final class Api {
}

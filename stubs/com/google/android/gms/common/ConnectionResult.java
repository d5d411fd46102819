/*
 * Stand-in for Google Play services' Wearable data layer, which only runs against the Play services
 * app on a watch: the result a failed connection reports. This stand-in never fails to connect.
 */
package com.google.android.gms.common;

/**
 * Empty here, while the real class carries an error code.
 */
public class ConnectionResult {
}

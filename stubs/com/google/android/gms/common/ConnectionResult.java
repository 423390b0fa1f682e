/*
 * Stand-in for Google Play services' ConnectionResult: the LocationClient stand-in never fails to
 * connect, so it carries nothing.
 */
package com.google.android.gms.common;

/**
 * Holds no error code, unlike the real class.
 */
public class ConnectionResult {
}

/*
 * Stand-in for Google Play services' ConnectionResult, which is not on this host. Only the result
 * code the app compares with is kept.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}

/*
 * Stand-in for Google Play services' GooglePlayServicesUtil, which is not on this host. It answers
 * as a device where the services are present and up to date.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        // Fixed SUCCESS; device not checked.
        return ConnectionResult.SUCCESS;
    }

    // The services are always present, so there is never an error the user could recover from.
    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }
}

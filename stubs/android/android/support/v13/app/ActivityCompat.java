/*
 * Stand-in for the support library v13's ActivityCompat, which no registry serves. As in v13, it
 * extends v4's ActivityCompat, whose static helpers (requestPermissions) it hands on.
 */
package android.support.v13.app;

public class ActivityCompat extends android.support.v4.app.ActivityCompat {
}

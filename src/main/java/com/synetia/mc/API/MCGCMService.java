package com.synetia.mc.API;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.synetia.mc.MCApplication;
import com.synetia.mc.core.UserStatus;

import java.io.IOException;

//Manages the Google Cloud Messages registration.

public class MCGCMService {

    /**
     * Obtains the GCM registration id when the object is built, storing it in UserStatus and in
     * private preferences tagged with the app version code.
     */
    private static final String TAG = "MCGCMService";
    private String mGoogleProjectNumber;

    public final static String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private GoogleCloudMessaging gcm;

    private Context mContext;

    public MCGCMService(MCApplication application) {
        Log.w(TAG,"Creating MCGCMService");

        mContext = application.getApplicationContext();

        mGoogleProjectNumber = application.getGoogleProjectNumber();
        // Check device for Play Services APK. If check succeeds, proceed with
        //  GCM registration.
        if (checkPlayServices()) {
            Log.w(TAG,"Play services available");
            gcm = GoogleCloudMessaging.getInstance(mContext);
            // Reads the cached id first; an empty id means none saved or the app version changed.
            UserStatus.sharedUser().gcmRegistrationId = getRegistrationId(mContext);

            Log.d(TAG,"Registration id = " + UserStatus.sharedUser().gcmRegistrationId);

            // Registration runs only when no usable id is cached; a cached id is reused without
            // contacting GCM.
            if (UserStatus.sharedUser().gcmRegistrationId.isEmpty()) {
                Log.d(TAG,"Registering for id in background");
                registerInBackground();
            }
        } else {
            Log.w(TAG, "No valid Google Play Services APK found.");
        }
    }

    /**
     * Returns false for any result other than SUCCESS; a user-recoverable error is only logged, no
     * resolution dialog is shown.
     */
    public boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                //we should ask user to install apk for google play services
                Log.e(TAG, "Should ask user to download APK for play services");
            } else {
                Log.i(TAG, "This device is not supported for GCM.");

            }
            return false;
        }
        return true;
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId registration ID
     */
    private void storeRegistrationId(Context context, String regId) {
        SharedPreferences prefs = getGcmPreferences(context);
        // The version code is saved next to the id so a later read can detect an app update.
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGcmPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    private void registerInBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                Log.d(TAG, "Doing in background");
                String msg = "";
                try {
                    // Covers the case where the instance was never created in this object.
                    if (gcm == null) {

                        gcm = GoogleCloudMessaging.getInstance(mContext);

                    }

                    if (mGoogleProjectNumber == null) {
                        Log.wtf("","We don't have a project number! Getting a GCMID is impossible");
                    } else {
                        // Blocking network call, so it runs on the AsyncTask worker thread; on
                        // IOException the old empty id stays and nothing is stored.
                        UserStatus.sharedUser().gcmRegistrationId = gcm.register(mGoogleProjectNumber);

                        // Persist the regID - no need to register again.
                        storeRegistrationId(mContext, UserStatus.sharedUser().gcmRegistrationId);
                    }
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {

                // The empty string signals success; only error text is logged on the main thread.
                if (msg != null && !msg.equals("")) {
                    Log.e(TAG,msg);
                }
            }
        }.execute(null, null, null);
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getGcmPreferences(Context context) {
        // Kept in a preferences file named after this class, separate from the cookie preferences.
        return context.getSharedPreferences(MCGCMService.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing own package is treated as unrecoverable and thrown unchecked, so it
            // reaches the caller of the constructor or store method.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
}

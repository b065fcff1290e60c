package com.synetia.mc.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.synetia.mc.API.MCAPIService;
import com.synetia.mc.LoginActivity;
import com.synetia.mc.MCApplication;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The signed-in member, shared by the whole process. The fields are refreshed by every "member"
 * response (MCAPICallback). Only the login e-mail and the session cookies are kept on disk.
 */
public class UserStatus {
    private static final String TAG = "UserStatus";

    /**
     * Created on first use and kept for the life of the process.
     */
    private static UserStatus INSTANCE;

    public String username;
    public String uuid;
    // Written by MCGCMService from a background task.
    public volatile String gcmRegistrationId = "";
    public boolean isLoggedIn;
    public boolean hasSentUUID;
    public boolean hasSentGCMRegistrationId;
    public boolean isVIP;
    public boolean canAddAttachmentToPrivateMessages;
    public int country;
    public String countryCode;
    public int photo;
    public int gender;
    public int age;
    public int wants_gender;
    public String thumbnailpic180;
    public int newMessages;
    public int newVisits;
    public int newFlashes;
    public boolean hasActivatedInvisibleMode;

    private UserStatus() {

    }

    /**
     * Synchronized so that two threads calling it first do not build two instances.
     */
    public static synchronized UserStatus sharedUser() {
        if (INSTANCE == null) {
            INSTANCE = new UserStatus();
        }
        return INSTANCE;
    }

    /**
     * True when the name is the signed-in member's own, case ignored. A null name also counts as
     * mine: my own profile is opened from the drawer header without a name.
     */
    public static boolean is(String name) {
        // After a log out username is null, so any non-null name is then not mine.
        return name == null || name.equalsIgnoreCase(sharedUser().username);
    }

    /**
     * True once an account has signed in on this device: its e-mail is then saved for the login
     * form, and it is kept after a log out.
     */
    public static boolean hasUsedAnAccountOnThisDevice(Context context) {
        String savedEmail = context.getSharedPreferences(LoginActivity.FILENAME_FOR_SAVED_DATA, Context.MODE_PRIVATE)
                .getString(LoginActivity.KEY_FOR_SAVED_USERNAME, "");
        // The empty default means nothing was saved.
        return !savedEmail.isEmpty();
    }

    public int numberOfAlerts() {
        // MCAPICallback compares this total to tell whether the alert count changed.
        return newMessages + newVisits + newFlashes;
    }

    /**
     * Called after a login or a sign-up; the caller then opens the main screen. The session cookies
     * are saved so that the next start of the app is still signed in.
     */
    public void didLogin(String email, Activity activity) {
        isLoggedIn = true;
        // commit writes before returning, so the e-mail is on disk before the main screen opens.
        activity.getSharedPreferences(LoginActivity.FILENAME_FOR_SAVED_DATA, Context.MODE_PRIVATE).edit()
                .putString(LoginActivity.KEY_FOR_SAVED_USERNAME, email)
                .commit();
        // The cookies must be saved first: the session id is read back from what was just saved.
        MCAPIService.saveCookiesToPersistentStorage(activity);
        // The new session id is sent with the requests and with the private pictures.
        MCAPIService.currentSessionID = MCAPIService.getSessionIDFromPersistentStorage(
                (MCApplication) activity.getApplication(), (CookieManager) CookieHandler.getDefault());
    }

    /**
     * Logs out: the server is told first, with the session still attached, then the session is
     * forgotten here and on disk, whatever the answer, and the login screen replaces every screen.
     */
    public void disconnect(final Activity activity) {
        // The request goes out while the session is still attached, so nothing is cleared before
        // it.
        MCAPIService.sharedInterface().logout(new Callback<Map<String, Object>>() {
            @Override
            public void success(Map<String, Object> json, Response response) {
                forgetSession(activity);
            }

            @Override
            public void failure(RetrofitError error) {
                Log.w(TAG, "Logout request failed: " + error.getMessage());
                forgetSession(activity);
            }
        });
    }

    private void forgetSession(Activity activity) {
        // Empties the cookie store, which must happen before the save below.
        hasBeenDisconnected();
        // The cookie store is empty now, so this saves an empty list and the next start has no
        // session.
        MCAPIService.saveCookiesToPersistentStorage(activity);

        Intent intent = new Intent(activity, LoginActivity.class);
        // Clearing the task keeps back from returning to a signed-in screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * The session is over (logged out, or refused by the server): the member's state and the
     * session in memory are reset. The saved e-mail stays, so the login screen is shown next.
     */
    public void hasBeenDisconnected() {
        // uuid and gcmRegistrationId are kept. Only whether they were sent is reset.
        isLoggedIn = false;
        hasSentUUID = false;
        hasSentGCMRegistrationId = false;
        isVIP = false;
        canAddAttachmentToPrivateMessages = false;
        username = null;
        country = 0;
        countryCode = null;
        photo = 0;
        gender = 0;
        age = 0;
        wants_gender = 0;
        thumbnailpic180 = null;
        newMessages = 0;
        newVisits = 0;
        newFlashes = 0;
        hasActivatedInvisibleMode = false;

        // Requests and private pictures stop carrying the old session.
        MCAPIService.currentSessionID = null;
        ((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
    }
}

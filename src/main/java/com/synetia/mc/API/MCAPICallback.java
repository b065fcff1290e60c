/*
 * Base callback for API calls that reads the server's "response" field and routes the call from
 * it. A "member" answer first copies profile and counter fields into the shared UserStatus and
 * refreshes a DrawerActivity parent, then reaches MCsuccess; a "visitor" answer reaches MCsuccess
 * directly. Login, suspension and deletion answers call MCnotallowed and may reset the session and
 * open the login or welcome screen. Subclasses override the empty MC hooks. The parent activity is
 * held weakly and in most paths is cleared after the callback, so each instance serves one
 * request.
 */
package com.synetia.mc.API;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.synetia.mc.Drawer.DrawerActivity;
import com.synetia.mc.LoginActivity;
import com.synetia.mc.MCApplication;
import com.synetia.mc.R;
import com.synetia.mc.WelcomeActivity;
import com.synetia.mc.core.MCGeography;
import com.synetia.mc.core.UserStatus;

import java.lang.ref.WeakReference;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MCAPICallback implements Callback<Map<String, Object>> {

    private static final String TAG = "MCAPICallback";

    /**
     * Static and shared: each new callback overwrites it with its application's request locale, or
     * with an empty string, and MCAPIRequestInterceptor reads it to add force_locale to later
     * requests.
     */
    public static String lastRequestLocale; //the locale of the last request

    /**
     * Weak, so a pending request does not keep a finished activity alive; get() may return null
     * once the activity is collected.
     */
    protected WeakReference<Activity> parentActivity;

    public MCAPICallback(Activity parentActivity) {
        this.parentActivity = new WeakReference<Activity>(parentActivity);
        lastRequestLocale = "";

        if (parentActivity != null && parentActivity.getApplication() != null)
            lastRequestLocale = ((MCApplication)parentActivity.getApplication()).getRequestLocale();

    }

    /**
     * Logs the kind of error, the URL and the response body, passes the error to MCfailure, then
     * drops the activity reference.
     */
    public void failure(RetrofitError retrofitError) {

        if (retrofitError.isNetworkError())
            Log.w(TAG, "Network error: " + retrofitError.getMessage());
        else
            Log.w(TAG, "Server error: " + retrofitError.getMessage());

        Log.w(TAG, "URL was " + retrofitError.getUrl());
        if (retrofitError.getResponse() == null)
            Log.w(TAG, "Response is null");
        else if (retrofitError.getResponse().getBody() == null)
            Log.w(TAG, "Response Body is null");
        else
            Log.w(TAG, "Response Body is " + retrofitError.getResponse().getBody());

        MCfailure(retrofitError);

        parentActivity = null;
    }

    public void success(Map<String, Object> jsonResponse, Response response) {

        // A null body becomes a failure with the message "No answer"; this path returns before the
        // activity reference is cleared.
        if (jsonResponse == null) {
            MCfailure(new RuntimeException("No answer"));
            return;
        }

        //Check server response
        Object rep = jsonResponse.get("response");

        // Without a string response field, none of the success, failure or notallowed hooks is
        // called.
        if (!(rep instanceof String))
        {
            Log.wtf(TAG, "Server response field is not a String !");
            return;
        }

        String myResponse = (String)rep;

        if (myResponse.equals("member"))
        {
            // Profile fields are stored before MCsuccess so the subclass sees the updated
            // UserStatus.
            handlePositiveResponse(jsonResponse);
            MCsuccess(jsonResponse);
        }
        else if (myResponse.equals("visitor"))
        {
            MCsuccess(jsonResponse);
        }
        else if (myResponse.equals("needlogin"))
        {
            MCnotallowed();

            // Session state is reset before redirecting, so the login screen opens signed out.
            UserStatus.sharedUser().hasBeenDisconnected();

            sendToLogin();
        }
        else if (myResponse.equals("suspended"))
        {
            MCnotallowed();

            // Without a live activity no dialog can be shown, and the user is neither disconnected
            // nor redirected.
            if (parentActivity.get() == null)
                return;

            AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity.get());
            builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    UserStatus.sharedUser().hasBeenDisconnected();
                    sendToLogin();
                }
            });

            AlertDialog alertDialog = builder.create();
            // The dialog cannot be cancelled, so the only way out is the OK button, which
            // disconnects and redirects.
            alertDialog.setCancelable(false);
            alertDialog.setTitle(parentActivity.get().getResources().getString(R.string.Access_blocked));
            alertDialog.setMessage(parentActivity.get().getResources().getString(R.string.Your_account_has_been_suspended));
            alertDialog.show();

            // keep the activity reference so the dialog's button can still reach the login screen
            return;
        }
        else if (myResponse.equals("loginerror"))
        {
            MCnotallowed();
        }
        else if (myResponse.equals("deleted"))
        {
            MCnotallowed();

            UserStatus.sharedUser().hasBeenDisconnected();
        }
        else
        {
            Log.w(TAG, "Unknown server response="+myResponse);
            // Any other value, including an empty string, is passed to MCfailure as the exception
            // message.
            MCfailure(new RuntimeException(myResponse));
        }

        parentActivity = null;

    }

    /**
     * These hooks are empty here and subclasses override them; MCnotallowed fires for needlogin,
     * suspended, loginerror and deleted answers.
     */
    public void MCnotallowed() {

    }

    public void MCfailure(RuntimeException e) {

    }

    public void MCsuccess(Map<String, Object> jsonResponse) {

    }

    /**
     * Returns quietly when the activity is gone. Otherwise a device that never used an account
     * goes to WelcomeActivity and any other device to LoginActivity, and the current activity is
     * finished so Back does not return to it.
     */
    private void sendToLogin() {
        if (parentActivity == null || parentActivity.get() == null)
            return;

        Intent i = null;

        if (!UserStatus.hasUsedAnAccountOnThisDevice(parentActivity.get()))
            i = new Intent(parentActivity.get(), WelcomeActivity.class);
        else
            i = new Intent(parentActivity.get(), LoginActivity.class);

        parentActivity.get().startActivity(i);
        parentActivity.get().finish();

    }

    private void handlePositiveResponse(Map<String, Object> json)
    {
        // An "ok" acknowledgement sets the sent flags, which stop MCAPIRequestInterceptor from
        // attaching uuid and gcmid to later requests.
        Object obj = json.get("uuidreception");
        if (obj != null && obj.equals("ok"))
        {
            UserStatus.sharedUser().hasSentUUID = true;
            Log.d(TAG, "Stop sending UUID");
        }

        obj = json.get("gcmidreception");
        if (obj != null && obj.equals("ok"))
        {
            UserStatus.sharedUser().hasSentGCMRegistrationId = true;
            Log.d(TAG, "Stop sending GCMID");
        }

        obj = json.get("vip");
        if (obj != null) {
            UserStatus.sharedUser().isVIP = (Boolean)obj;
        }

        obj = json.get("caatm");
        // A missing "caatm" resets the permission to false rather than keeping the last value.
        if (obj != null)
            UserStatus.sharedUser().canAddAttachmentToPrivateMessages = (Boolean)json.get("caatm");
        else
            UserStatus.sharedUser().canAddAttachmentToPrivateMessages = false;

        obj = json.get("f");
        if (obj != null  && obj instanceof String) {
            String s = (String)obj;
            // An empty name string is ignored, so the stored username is kept.
            if  (s.length() > 0)
                UserStatus.sharedUser().username = (String) obj;
        }

        obj = json.get("c");
        if (obj != null) {
            // Numbers are expected as Double and truncated by intValue, so 33.0 becomes 33; the
            // country code is then derived from that id.
            UserStatus.sharedUser().country = ((Double)obj).intValue();
            UserStatus.sharedUser().countryCode = MCGeography.countryCode_from_id(UserStatus.sharedUser().country);
        }

        obj = json.get("ph");
        if (obj != null) {
            UserStatus.sharedUser().photo = ((Double)obj).intValue();
        }

        obj = json.get("gndr");
        if (obj != null) UserStatus.sharedUser().gender = ((Double)obj).intValue();

        obj = json.get("age");
        if (obj != null) UserStatus.sharedUser().age = ((Double)obj).intValue();

        obj = json.get("w_gndr");
        if (obj != null) UserStatus.sharedUser().wants_gender = ((Double)obj).intValue();

        obj = json.get("sp180");
        if (obj != null) UserStatus.sharedUser().thumbnailpic180 = (String)obj;

        // The alert total is sampled before the three counters change, so MCalertNumberUpdated
        // fires only when numberOfAlerts returns a different value afterwards.
        int previousAlerts = UserStatus.sharedUser().numberOfAlerts();

        obj = json.get("nm");
        if (obj != null) UserStatus.sharedUser().newMessages = ((Double)obj).intValue();

        obj = json.get("nv");
        if (obj != null) UserStatus.sharedUser().newVisits = ((Double)obj).intValue();

        obj = json.get("nf");
        if (obj != null) UserStatus.sharedUser().newFlashes = ((Double) obj).intValue();

        if (previousAlerts != UserStatus.sharedUser().numberOfAlerts())
            MCalertNumberUpdated();

        obj = json.get("invs");
        // As with caatm, a missing or non-Boolean value switches invisible mode off.
        if (obj != null && obj instanceof Boolean)
            UserStatus.sharedUser().hasActivatedInvisibleMode = (Boolean)obj;
        else
            UserStatus.sharedUser().hasActivatedInvisibleMode = false;

        // Only a DrawerActivity parent gets its alert badges and header refreshed with the new
        // values.
        if (parentActivity != null && parentActivity.get() != null
                && parentActivity.get() instanceof DrawerActivity) {
            ((DrawerActivity)parentActivity.get()).updateAlerts();
            ((DrawerActivity)parentActivity.get()).updateHeader();
        }
    }

    public void MCalertNumberUpdated() {

    }
}

/*
 * Adds session, identification and locale data to every outgoing API request. Each request gets
 * the cookie when a session id is stored, plus the user agent and origin parameter. While the user
 * is logged in, it also gets the device uuid and push registration id until MCAPICallback records
 * the server's acknowledgement. Finally it gets the locale of the most recently created callback.
 */
package com.synetia.mc.API;

import android.content.Context;
import android.util.Log;

import com.synetia.mc.MCApplication;
import com.synetia.mc.core.UserStatus;

import retrofit.RequestInterceptor;

public class MCAPIRequestInterceptor implements RequestInterceptor {
	public static final String TAG = "MCAPIRequestInterceptor";

    protected String mUserAgent;

    public MCAPIRequestInterceptor(Context context) {

        // Built once per instance as package name, slash and version name, for example
        // "com.example/1.2".
        mUserAgent = context.getPackageName() + "/" + ((MCApplication)context.getApplicationContext()).getVersionName();
    }

	public void intercept(RequestFacade request) {
        Log.i(TAG, "Intercepted a request");
        // Ids of five characters or fewer count as absent, so no cookie header is sent; otherwise
        // "; MC_ST=1" is appended.
        if (MCAPIService.currentSessionID != null && MCAPIService.currentSessionID.length() > 5)
        {
            request.addHeader("cookie", MCAPIService.currentSessionID + "; MC_ST=1");
        }

        request.addHeader("User-Agent", mUserAgent);

        request.addQueryParam("orgn", "andr");

        final String uuid = UserStatus.sharedUser().uuid;
        // Sent on every request until hasSentUUID becomes true, so a lost response only causes it
        // to be sent again.
        if (UserStatus.sharedUser().isLoggedIn &&
                !UserStatus.sharedUser().hasSentUUID &&
                uuid != null &&
                !uuid.equals(""))
        {
            Log.d(TAG, "Sending uuid=" + uuid);
            request.addQueryParam("uuid", uuid);
        }

        final String gcmid = UserStatus.sharedUser().gcmRegistrationId;
        if (UserStatus.sharedUser().isLoggedIn &&
                !UserStatus.sharedUser().hasSentGCMRegistrationId &&
                gcmid != null &&
                !gcmid.equals(""))
        {
            Log.d(TAG, "Sending gcmid=" + gcmid);
            request.addQueryParam("gcmid", gcmid);
        }

        if (MCAPICallback.lastRequestLocale != null
                && !MCAPICallback.lastRequestLocale.equals("")) {
            Log.d(TAG, "Setting force_locale=" + MCAPICallback.lastRequestLocale);
            request.addQueryParam("force_locale", MCAPICallback.lastRequestLocale);
        }
	}

}

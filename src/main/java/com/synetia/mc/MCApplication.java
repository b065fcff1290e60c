/*
 * Performs process-wide setup and holds per-app settings. onCreate installs an accept-all cookie
 * manager as the default handler and stores the device's ANDROID_ID in UserStatus, or a
 * placeholder when it is null. It then configures MCAPIService with getAPIServer(), creates the
 * GCM service, restores the session id and gets Firebase Analytics. The getters here return empty
 * or unknown defaults. The two path getters build on getWebServer(), so they follow any override
 * of it.
 */
package com.synetia.mc;

import android.app.Application;
import android.provider.Settings;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.synetia.mc.API.MCAPIService;
import com.synetia.mc.API.MCGCMService;
import com.synetia.mc.core.UserStatus;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

public class MCApplication extends Application {
    private final static String TAG="MCApplication";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG,"Launching "+getName()+" "+getVersionName());
        CookieManager cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        // As the default handler, this manager stores cookies for HttpURLConnection requests. The
        // same instance is passed to the session-id lookup below.
        CookieHandler.setDefault( cookieManager );
        UserStatus.sharedUser().uuid= Settings.Secure.getString(getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (UserStatus.sharedUser().uuid==null){
            // The placeholder keeps uuid non-null for code that reads it later.
            UserStatus.sharedUser().uuid="nullDueToAndroidID";
        }
        // Runs before the session restore, so the API service already knows its server and
        // context.
        MCAPIService.configure(getAPIServer(), getApplicationContext());
        gcm = new MCGCMService(this);
        MCAPIService.currentSessionID=MCAPIService.getSessionIDFromPersistentStorage(this, cookieManager);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    public static final int APP_ID_UNKNOWN = 0;
    public static final int APP_ID_MEETCRUNCH = 1;
    public static final int APP_ID_1MAN = 3;
    public static final int APP_ID_GETMALE = 4;

    /**
     * The value is one of the SITE_ORIENTATION constants; the default here is unknown.
     */
    public int getMainSiteOrientation(){
        return SITE_ORIENTATION_UNKNOWN;
    }

    public String getAPIServer(){
        return "";
    }

    public int getAppID(){
        return APP_ID_UNKNOWN;
    }

    public String getGoogleProjectNumber(){
        return "";
    }

    public static final int SITE_ORIENTATION_UNKNOWN = 0;
    public static final int SITE_ORIENTATION_HETERO = 1;
    public static final int SITE_ORIENTATION_GAY = 2;
    public static final int SITE_ORIENTATION_LESBIAN = 3;

    public static final int INAPP_TYPE_SUBSCRIPTION_1MONTH=1;
    public MCGCMService gcm;
    public FirebaseAnalytics mFirebaseAnalytics;

    public String getVersionName(){
        return "not-imp";
    }

    public String getName(){
        return "";
    }

    public String getPK(){
        return "";
    }

    public String getRequestLocale(){
        return "";
    }

    public String getWebServer(){
        return "";
    }

    /**
     * appID is ignored by this default, which always returns an empty SKU.
     */
    public String getSKUForVIP(int appID){return "";}

    public String getConditionsPath(){
        // With the default empty web server this is only the path "/conditions.php".
        return getWebServer()+"/conditions.php";
    }

    public String getPrivacyPolicyPath(){
        return getWebServer()+"/policies/privacy.php";
    }

    //LoginActivity
    public int getLoginLogo(){
        return R.drawable.ic_launcher;
    }

}

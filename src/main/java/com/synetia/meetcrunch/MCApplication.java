/*
 * Supplies this app's values to the shared base application: display name, billing public key,
 * server addresses, orientation, app id, version, VIP SKU, login logo and request locale.
 * VIPActivity reads the SKU, the key and the web server from here.
 */
package com.synetia.meetcrunch;

import android.util.Log;

import com.synetia.mc.core.UserStatus;

import java.util.Locale;

public class MCApplication extends com.synetia.mc.MCApplication {
    private static final String TAG = "MeetcrunchApplication";
    
    @Override
    public void onCreate() {
        Log.i(TAG, "Starting MCApplication");
        super.onCreate();
    }
    
    public String getName() {
        return getResources().getString(R.string.Meetcrunch);
    }
    public String getPK() {
        String sPK = "MIIBIjANBgkqhkiG9w0BAQEFAA";
        sPK += "OCAQ8AMIIBCgKCAQEAkEoVrGlBJ3TnU6qvqI2sGKxBgKrxGby0X1+";

        sPK += "24MGR6DYavVDMUyaUpYYFKcK6/ZyqfYwdKn7mxLr8Es4fCYQ9Gd7X";
        sPK += "CMf67vOY+9kssm8LjtnnvA9BN5vxW2DNJtBKpzbRoU3Uxmk9oeOuWwPGB2b2iPMJbjjsr5IGwKLRi0xQchYI08UN0aNAf8Jz+TdqYuO67s";
        sPK += "YKsQnMAafx7HVkFgMwdKNl7TanE02r6wKtffhDKsHwQnEZA1d0LTE5AIW2Fz6lMQR7JgUs9XOCxPa1rwbto8ISN6mJL9tEAPivl9uiu68zed6z1jJZudnqswTh51KQvBkGXTKg8QLJ4aVwU6qZhQIDAQAB";
        String sUser = UserStatus.sharedUser().username;
        // A null username falls back to a fixed string, so the length() call below cannot fail.
        if (sUser == null) sUser = "hlIIej";
        sPK = sUser + "bgle" + sPK;
        // This cuts off exactly the prefix added above: the username's length plus 4 for "bgle".
        // The result is the joined key fragments, whatever the username is. For example, user
        // "ann" gives a 7-character prefix, which is removed.
        sPK = sPK.substring(sUser.length() + 4);
        return sPK;
    }

    public String getAPIServer() {
        // A system property with this name overrides the built-in host.
        return System.getProperty("com.synetia.meetcrunch.apiServer", "https://api.datingapp.example");
    }
    public String getWebServer() {
        return "https://www.datingapp.example";
    }
    public int getMainSiteOrientation() {
    	return SITE_ORIENTATION_HETERO;
    }
    
    
    // CONFIG

    public int getAppID() {
        return APP_ID_MEETCRUNCH;
    }

    @Override
	public String getVersionName() {
        return "1.5.1";
    }
    
    /**
     * Returns the same one-month SKU for any iType.
     */
    public String getSKUForVIP(int iType) {
        return "mc.vip.1m";
    }
    
    public int getLoginLogo() {
        return R.drawable.ic_action_bar;
    }

    public String getGoogleProjectNumber() {
        return "YOUR_GOOGLE_PROJECT_NUMBER";
    }
    
    public String getRequestLocale() {
        String sLang = Locale.getDefault().getLanguage();
        // Only the language code is compared. Null or "fr" gives "fr_FR", "de" gives "de_DE", and
        // an unlisted language such as "it" falls back to "en_US".
        if (sLang == null || sLang.equals("fr")) return "fr_FR";
        if (sLang.equals("en")) return "en_US";
        if (sLang.equals("es")) return "es_ES";
        if (sLang.equals("de")) return "de_DE";
        if (sLang.equals("pt")) return "pt_BR";
        return "en_US";
    }
}

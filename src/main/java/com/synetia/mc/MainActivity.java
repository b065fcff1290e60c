/*
 * Decides the start screen from stored state. A device that has never used an account goes to
 * WelcomeActivity. A device with no session id and no API-server cookies goes to LoginActivity.
 * Otherwise the inherited thumbnail screen is built with a single matches fragment.
 */
package com.synetia.mc;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.synetia.mc.API.MCAPIService;
import com.synetia.mc.core.UserStatus;

import java.util.ArrayList;

public class MainActivity extends ThumbnailActivity {
	private static final String TAG = "MainActivity";
	public final static String EXTRA_MESSAGE = "com.synetia.myfirstapp.MESSAGE";

    protected void onCreate(Bundle savedInstanceState) {
        if (UserStatus.hasUsedAnAccountOnThisDevice(this) == false) { // first time app is launched
            // super.onCreate is still called before finishing, because Android throws if an
            // onCreate override does not call through.
            super.onCreate(savedInstanceState);
            Intent welcomeIntent = new Intent(this, WelcomeActivity.class);
            startActivity(welcomeIntent);
            finish();
        } else if ((MCAPIService.currentSessionID == null) && (MCAPIService.hasCookiesForAPIServer() == false)) {
            Log.e("", "Forwarding to login because no cookies");
            super.onCreate(savedInstanceState);
            Intent loginIntent = new Intent(this, LoginActivity.class);
            startActivity(loginIntent);
            finish();
        } else {
            Log.e("", "Trying to go to main - cookies found");
            thbFragments = new ArrayList<>();
            ThumbnailFragment firstFragment = new ThumbnailFragment();
            Bundle args = new Bundle();
            // The matches are the single main grid; no fragment titles are set here.
            args.putInt("com.ThumbnailFragment.requestType", REQUEST_TYPE_MATCHES);
            firstFragment.setArguments(args);
            thbFragments.add(0, firstFragment);
            // Called after thbFragments is filled, so the inherited setup finds the matches
            // fragment in place.
            super.onCreate(savedInstanceState);
        }
	}
}

/*
 * Sets up a two-tab thumbnail screen for flashes. It fills the inherited title and fragment lists
 * in matching order, received first and sent second, then runs the inherited onCreate. Each
 * fragment learns what to load from a request-type argument.
 */
package com.synetia.mc;

import android.os.Bundle;

import java.util.ArrayList;

public class FlashActivity extends ThumbnailActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        fragmentTitles = new ArrayList<>();
        fragmentTitles.add(getString(R.string.Flashes_received));
        fragmentTitles.add(getString(R.string.Flashes_sent));

        thbFragments = new ArrayList<>();
        ThumbnailFragment receivedFragment = new ThumbnailFragment();
        Bundle args = new Bundle();
        // The flashes feed the received tab and the flashes by me the sent tab.
        args.putInt("com.ThumbnailFragment.requestType", REQUEST_TYPE_FLASHES);
        receivedFragment.setArguments(args);
        thbFragments.add(receivedFragment);
        ThumbnailFragment secondFragment = new ThumbnailFragment();
        Bundle args2 = new Bundle();
        args2.putInt("com.ThumbnailFragment.requestType", REQUEST_TYPE_FLASHESBYME);
        secondFragment.setArguments(args2);
        thbFragments.add(secondFragment);
        // This call comes last so the inherited onCreate finds both lists already filled. Calling
        // it first would run that setup before the lists exist.
        super.onCreate(savedInstanceState);
    }
}

/*
 * Sets up a two-tab thumbnail screen for favorites. It fills the inherited title and fragment
 * lists in matching order before the inherited onCreate runs. Each fragment learns what to load
 * from a request-type argument.
 */
package com.synetia.mc;

import android.os.Bundle;

import java.util.ArrayList;

public class FavoritesActivity extends ThumbnailActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        fragmentTitles = new ArrayList<>();
        fragmentTitles.add(getString(R.string.My_favorites));
        fragmentTitles.add(getString(R.string.Added_me_as_favorite));

        thbFragments = new ArrayList<>();
        ThumbnailFragment firstFragment = new ThumbnailFragment();
        Bundle args = new Bundle();
        // The favorites are the first tab and the favorites on me the second.
        args.putInt("com.ThumbnailFragment.requestType", REQUEST_TYPE_FAVORITES);
        firstFragment.setArguments(args);
        thbFragments.add(firstFragment);
        ThumbnailFragment secondFragment = new ThumbnailFragment();
        Bundle args2 = new Bundle();
        args2.putInt("com.ThumbnailFragment.requestType", REQUEST_TYPE_FAVORITESONME);
        secondFragment.setArguments(args2);
        thbFragments.add(secondFragment);
        // This call comes last so the inherited onCreate finds both lists already filled. Moving
        // it earlier would run that setup before the lists exist.
        super.onCreate(savedInstanceState);
    }


}

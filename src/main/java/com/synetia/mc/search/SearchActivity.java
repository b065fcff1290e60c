/*
 * Runs a two-step search screen in a drawer activity by swapping a criteria fragment and a result
 * fragment in one content frame. submitCriteria stores the criteria map and shows the results
 * fragment, passing the map as a serializable argument; goBackToCriteria swaps the criteria
 * fragment back in. The inCriteriaMode flag records which fragment is showing and decides whether
 * the back key and the up arrow return to the criteria or fall through to the superclass. Fixed
 * fragment tags let a recreated activity tell which fragment the fragment manager restored. A
 * location helper is created in onCreate, then stopped and released in onDestroy.
 */
package com.synetia.mc.search;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import com.synetia.mc.Drawer.DrawerActivity;
import com.synetia.mc.R;
import com.synetia.mc.core.MCLocator;

import java.util.HashMap;

public class SearchActivity extends DrawerActivity {
	private static final String TAG = "SearchActivity";
	private static final String CRITERIA_FRAGMENT_TAG = "searchcriteriafragment";
	private static final String RESULT_FRAGMENT_TAG = "searchresultfragment";

	/**
	 * Key under which the criteria map travels in fragment arguments, both to the result fragment
	 * and to a rebuilt criteria fragment.
	 */
	public static final String BUNDLE_KEY_CRITERIAMAP = "criteria";

	/**
	 * True while the criteria fragment is showing; set in onCreate, submitCriteria and
	 * goBackToCriteria.
	 */
	protected boolean inCriteriaMode;
	protected HashMap<String, String> mCriteriaMap;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// set content
		setContentView(R.layout.activity_search);
		// set the toolbar
		super.createToolbar();
		// set the drawer
		super.createDrawer();

		// get a fragment manager
    	FragmentManager fragmentManager = getFragmentManager();

    	// find if a fragment was loaded already from before
        SearchCriteriaFragment criteriaFragment = (SearchCriteriaFragment)
                fragmentManager.findFragmentByTag(CRITERIA_FRAGMENT_TAG);
        SearchResultFragment resultFragment = (SearchResultFragment)
                fragmentManager.findFragmentByTag(RESULT_FRAGMENT_TAG);

        // Both lookups fail on a fresh start, so the criteria fragment is added. After recreation
        // the fragment manager has already restored whichever fragment was showing, and adding
        // another would put a second fragment in the frame.
        if (criteriaFragment == null && resultFragment == null) {
			criteriaFragment = new SearchCriteriaFragment();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.add(R.id.content_frame, criteriaFragment, CRITERIA_FRAGMENT_TAG);
			fragmentTransaction.commit();
            inCriteriaMode = true;
		} else {
            // A recreated activity takes its mode from the restored fragment, and the criteria
            // from the result fragment's arguments.
            inCriteriaMode = criteriaFragment != null;
            if (resultFragment != null) {
                mCriteriaMap = (HashMap<String, String>) resultFragment.getArguments().getSerializable(BUNDLE_KEY_CRITERIAMAP);
            }
            // The up arrow is shown only in results mode, matching the home handling in
            // onOptionsItemSelected.
            getSupportActionBar().setDisplayHomeAsUpEnabled(!inCriteriaMode);
        }
        
        // set the title
        setTitle(R.string.Search);

        // create location manager
        mcLocator = new MCLocator(this);
        mcLocator.create();
	}


	@Override
	public void onDestroy() {
		// Skips cleanup if onCreate never reached the locator's creation.
		if (mcLocator != null) {
			Log.w(TAG, "Destroying mclocator");
			mcLocator.stop();
			mcLocator.releaseActivity();
		}
		super.onDestroy();
	}


    public void submitCriteria(HashMap<String, String> searchCriteria) {
        // setup a bundle
        Bundle bundle = new Bundle();
        // Also kept on the activity so goBackToCriteria can hand the last criteria to a rebuilt
        // criteria fragment.
        mCriteriaMap = searchCriteria;
        bundle.putSerializable(BUNDLE_KEY_CRITERIAMAP, mCriteriaMap);

        // get a fragment manager and commit a new fragment
        FragmentManager fragmentManager = getFragmentManager();
        SearchResultFragment resultFragment = (SearchResultFragment)
                fragmentManager.findFragmentByTag(RESULT_FRAGMENT_TAG);
        // A result fragment already found by tag is reused as is; only a newly made one receives
        // this bundle.
        if (resultFragment == null) {
            resultFragment = new SearchResultFragment();
            resultFragment.setArguments(bundle);
        }
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// replace removes the criteria fragment from the frame without a back-stack entry, so the
		// system back key cannot undo this swap and onBackPressed handles it instead.
		fragmentTransaction.replace(R.id.content_frame, resultFragment, RESULT_FRAGMENT_TAG);
		fragmentTransaction.commit();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        inCriteriaMode = false;
    }


    @Override
    public void onBackPressed() {
        // In results mode back returns to the criteria instead of closing the activity.
        if (!inCriteriaMode) {
            goBackToCriteria();
        } else {
            super.onBackPressed();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // In criteria mode the home item is left to the superclass.
                if (!inCriteriaMode) {
                    goBackToCriteria();
                    return true;
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }


    protected void goBackToCriteria() {
        FragmentManager fragmentManager = getFragmentManager();
        SearchCriteriaFragment criteriaFragment = (SearchCriteriaFragment)
                fragmentManager.findFragmentByTag(CRITERIA_FRAGMENT_TAG);
        // mCriteriaMap is null here if no criteria have been submitted yet.
        if (criteriaFragment == null) {
            // Because submitCriteria's replace removed the criteria fragment, it is normally
            // missing here and is rebuilt with the last submitted criteria as its arguments.
            criteriaFragment = new SearchCriteriaFragment();
            Log.w(TAG, "Had to recreate search criteria fragment");
            Bundle bundle = new Bundle();
            bundle.putSerializable(BUNDLE_KEY_CRITERIAMAP, mCriteriaMap);
            criteriaFragment.setArguments(bundle);
        }
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, criteriaFragment, CRITERIA_FRAGMENT_TAG);
        fragmentTransaction.commit();
        inCriteriaMode = true;
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }


}

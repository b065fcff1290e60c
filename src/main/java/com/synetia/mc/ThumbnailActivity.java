/*
 * Hosts a swipeable pager of thumbnail fragments under a toolbar and drawer, with a title strip
 * that is shown only when there are at least two titles. The page list and the title list are
 * shared protected fields that the inner pager adapter reads on every call, so they must be filled
 * before onCreate attaches the adapter, or the pager shows no pages. Reload removes any connection
 * error fragment and asks every page to reinitialize. Picture results and permission results are
 * passed on to the shared imager client, and the upload outcome comes back through a callback that
 * shows a toast.
 */
package com.synetia.mc;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import com.synetia.mc.API.MCAPIService;
import com.synetia.mc.API.MCImager;
import com.synetia.mc.Drawer.DrawerActivity;
import com.synetia.mc.apprater.MCAppRater;
import com.synetia.mc.vip.VIPActivity;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Uses a view pager to swipe through all modes.
 */
public class ThumbnailActivity extends DrawerActivity {
    /**
     * Request types
     */
    protected static final int REQUEST_TYPE_MATCHES = 1;
    protected static final int REQUEST_TYPE_VISITS = 2;
    protected static final int REQUEST_TYPE_VISITSBYME = 3;
    protected static final int REQUEST_TYPE_FLASHES = 4;
    protected static final int REQUEST_TYPE_FLASHESBYME = 5;
    protected static final int REQUEST_TYPE_FAVORITES = 6;
    protected static final int REQUEST_TYPE_FAVORITESONME = 7;
    protected static final int REQUEST_TYPE_UNKNOWN = 0;

    private static final String TAG = "ThumbnailActivity";
    AlertDialog mAlertDialog;
    /**
     * Set elsewhere when a connection error is shown; reload removes it from the fragment manager
     * and then nulls it, so a second reload does not try to remove it again.
     */
    protected ConnectionErrorFragment connectionErrorFragment;
    ViewPager mPager;
    ThumbnailAdapter mPagerAdapter;

    /**
     * Pages of the pager, in position order; the adapter reads this list live, so a null list
     * means zero pages.
     */
    protected ArrayList<ThumbnailFragment> thbFragments;
    protected ArrayList<String> fragmentTitles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thumbnail_swipey);

        // Toolbar
        super.createToolbar();

        TitlePageIndicator titleIndicator = (TitlePageIndicator) findViewById(R.id.tabPageIndicator);

        // Instantiate a ViewPager and a PagerAdapter.
        mPager = (ViewPager) findViewById(R.id.thumbnailViewPager);
        // The indicator visibility below is decided from the titles present at this point; with a
        // single title, or none, the strip is hidden.
        mPagerAdapter = new ThumbnailAdapter(getFragmentManager());
        // Attach the pager to the adapter
        mPager.setAdapter(mPagerAdapter);
        // Hide the indicator if only one fragment.
        if (fragmentTitles == null || fragmentTitles.size() <= 1)
            titleIndicator.setVisibility(View.GONE);
        else
            titleIndicator.setVisibility(View.VISIBLE);
        titleIndicator.setViewPager(mPager);

        // Drawer
        super.createDrawer();

        // AppRater
        new MCAppRater(this).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // Switch fragment if we're not at the default one.
        if (mPager != null && mPager.getCurrentItem() > 0) {
            mPager.setCurrentItem(mPager.getCurrentItem() - 1);
        }
        else
            // otherwise go as normal.
            super.onBackPressed();
    }

    /**
     * Click handler that takes a View; it drops the error fragment first so it no longer covers
     * the pages, then asks each page to reinitialize itself.
     */
    public void reload(View v) {
        if (connectionErrorFragment != null) {
            getFragmentManager().beginTransaction().remove(connectionErrorFragment).commit();
            connectionErrorFragment = null;
        }
        // getCount and getItem both read thbFragments, so getItem here returns the existing
        // fragment object rather than a new one; the null check skips any position that has no
        // fragment.
        for (int i = 0; i < mPagerAdapter.getCount(); ++i) {
            Fragment f = mPagerAdapter.getItem(i);
            if(f != null && f instanceof ThumbnailFragment) {
                ((ThumbnailFragment)f).reinitialize();
            }
        }
    }
    public void becomeVIPTouch(View v) {
        // Open VIP activity
        startActivity(new Intent(this, VIPActivity.class));
    }

    public void addPictureTouch(View v) {
        // Open dialog to get picture (from camera/photos/gallery etc)
        MCImager.sharedClient().showAddPicturePopupMenu(v, this);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent imageReturnedIntent) {
        // Add picture
        Callback<Response> onAddedImageCallback = new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                String message = getString(R.string.Picture_sent);
                Toast.makeText(ThumbnailActivity.this, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void failure(RetrofitError error) {
                // Show connection failure
                String message = MCAPIService.userReadableError(error, ThumbnailActivity.this);
                Toast.makeText(ThumbnailActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        };
        // Every activity result, whatever its request code, is forwarded here together with the
        // callback.
        MCImager.sharedClient().onPhotoChoiceResult(this, onAddedImageCallback, requestCode, resultCode, imageReturnedIntent);
    }

    /** MCImager asks for the storage permission before it opens the gallery. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded after the base handling so the imager can act on the grant results for its own
        // permission request.
        MCImager.sharedClient().onPermissionResult(this, requestCode, grantResults);
    }

    /*****************************************************************
     * PAGER ADAPTER
     ****************************************************************/

    private class ThumbnailAdapter extends FragmentStatePagerAdapter {

        public ThumbnailAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // A position past the list returns null rather than throwing, and reload relies on
            // checking for that null.
            if (thbFragments == null || position >= thbFragments.size())
                return null;
            return thbFragments.get(position);
        }

        @Override
        public int getCount() {
            if (thbFragments == null)
                return 0;
            return thbFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // A missing title gives an empty string, so a title list shorter than the page list
            // leaves the later tabs blank.
            if (fragmentTitles == null)
                return "";
            if (fragmentTitles.size() <= position)
                return "";
            return fragmentTitles.get(position);
        }
    }
}

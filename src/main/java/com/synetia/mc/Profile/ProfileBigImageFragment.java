/*
 * Shows one profile photo and sizes itself to fit it. The image view loads the photo and calls
 * startsPhotoDownload, failedPhotoDownload or finishedPhotoDownload, which switch between the
 * progress bar, the failure icon and the photo. finishedPhotoDownload computes a height from the
 * bitmap size and the fragment's width, then reports it with myPosition to ProfileActivity. If the
 * view has no width yet, the resize is deferred and retried through isViewReady on a later layout
 * pass.
 */
package com.synetia.mc.Profile;

import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.synetia.mc.R;
import com.larvalabs.svgandroid.SVG;
import com.larvalabs.svgandroid.SVGParser;

public class ProfileBigImageFragment extends Fragment {

    public static final String TAG = "ProfileBigImageFragment";
    public ProfileBigImageView mImageView;

    private ImageView mLoadFailureImage;
    private ProgressBar mProgressBar;

    private String mUrl;
    private int mGender;
    public int myPosition;
    /**
     * Last height applied, truncated to int; zero means none, so load skips reapplying it.
     */
    public int mHeight = 0;

    /**
     * Set when finishedPhotoDownload could not measure the view, so that isViewReady runs it
     * again.
     */
    private boolean scheduleLayoutUpdateWhenViewReady = false;

    public ProfileBigImageFragment() {
    }

    @Override
    public void onDestroy() {
        // With these cleared, the null guards in the callbacks below skip a download that ends
        // after destruction.
        mLoadFailureImage = null;
        mProgressBar = null;
        mImageView = null;
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_profile_big_image, container, false);

        mImageView = (ProfileBigImageView) rootView.findViewById(R.id.profilePhotoView);
        // This must happen before load, because the view calls back into parentFragment on every
        // outcome, silhouettes included.
        mImageView.parentFragment = this;

        mLoadFailureImage = (ImageView) rootView.findViewById(R.id.loadFailureImage);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar1);

        // The activity is asked only when setUrlAndGender was not called first; mGender then stays
        // 0, so a placeholder URL shows no silhouette.
        if (mUrl == null && getActivity() instanceof ProfileActivity) {
            mUrl = ((ProfileActivity) getActivity()).urlForPhotoAtPosition(myPosition);
            Log.i("", "PBIF #" + myPosition + " saved with mUrl = " + mUrl);
        }

        if (mUrl != null)
            load();

        return rootView;
    }

    @SuppressWarnings("unused")
    public void setUrlAndGender(String url, int gender) {
        mGender = gender;
        mUrl = url;
        if (mUrl != null)
            load();
    }

    private void load() {
        if (mImageView == null)
            return;

        mImageView.loadFromUrl(mUrl, mGender);
        if (mHeight > 0) {
            updateHeight(mHeight);
        }
    }

    @SuppressWarnings("SameParameterValue")
    public void updateHeight(float h) {
        mHeight = (int) h;
        if (mImageView != null) {
            mImageView.getLayoutParams().height = mHeight;
        }
    }

    /**
     * Called from the image view's onLayout after a successful load; it does nothing unless a
     * resize was deferred, and each retry restarts the fade-in.
     */
    public void isViewReady() {
        if (scheduleLayoutUpdateWhenViewReady)
            finishedPhotoDownload();
    }

    public void reloadImage() {
        load();
    }

    public void startsPhotoDownload() {
        if (mProgressBar == null)
            return;

        mLoadFailureImage.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    public void failedPhotoDownload() {
        if (mProgressBar == null)
            return;

        mProgressBar.setVisibility(View.GONE);

        // getResources needs the fragment attached, so a detached fragment shows the icon without
        // giving it a drawable.
        if (isAdded()) {
            SVG svg = SVGParser.getSVGFromResource(getResources(), R.raw.svg_failure_white);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mLoadFailureImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            mLoadFailureImage.setImageDrawable(svg.createPictureDrawable());
        }
        mLoadFailureImage.setVisibility(View.VISIBLE);
    }

    public void finishedPhotoDownload() {
        // All three views are set and cleared together, so this one check also covers the progress
        // bar and the image.
        if (mLoadFailureImage == null)
            return;

        mLoadFailureImage.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.GONE);

        AlphaAnimation anim = new AlphaAnimation(0f, 1f);
        anim.setDuration(500);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mImageView.setVisibility(ImageView.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        mImageView.startAnimation(anim);
        if (getView() == null)
        {
            scheduleLayoutUpdateWhenViewReady = true;
            Log.w(TAG, "No resizing for image#" + myPosition + " because getView() is null");
            return;
        } else if (getView().getWidth() == 0)
        {
            scheduleLayoutUpdateWhenViewReady = true;
            Log.w(TAG, "No resizing for image#" + myPosition + " because getView() is of width 0");
            return;
        } else
            scheduleLayoutUpdateWhenViewReady = false;

        float w = mImageView.originalWidth;
        float h = mImageView.originalHeight;

        getView().findViewById(R.id.progressBar1).setVisibility(View.GONE);

        float vw = getView().getWidth();
        // With view width 1080: a 2000x1000 photo gives 1080/2 = 540, and an 800x600 photo gives
        // 810, both filling the width at the same aspect ratio. A 300x400 photo, under 540 wide,
        // doubles to 800. A photo exactly 540 wide keeps its height.
        if (w > vw) {
            h = vw / (w / h);
        } else if (w > (vw / 2)) {
            h = vw / (w / h);
        } else if (w < (vw / 2)) {
            h = 2 * h;
        }

        // The root gets the same height that updateHeight gives the image view.
        getView().getLayoutParams().height = (int) h;
        updateHeight(h);

        if (getActivity() instanceof ProfileActivity) {
            ((ProfileActivity) getActivity()).finishedPhotoDownload(myPosition, h);
        } else {
            Log.e("", "getActivity not instanceof ProfileActivity!");
        }
    }

}

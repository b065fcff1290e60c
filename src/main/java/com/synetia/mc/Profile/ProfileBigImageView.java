/*
 * Image view that loads a profile photo from a URL, or a gender silhouette for an empty, short or
 * "nophoto" URL, and reports each outcome to its parentFragment. isLoading and correctlyLoaded,
 * tied to photourl, block repeat requests for the same URL. Public URLs go through Picasso into
 * mainPhotoTarget, while those containing "private_pic" go to DownloadImageWithCookieTask. After a
 * successful load, each layout pass lets the fragment retry a deferred resize.
 */
package com.synetia.mc.Profile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.synetia.mc.API.DownloadImageWithCookieTask;
import com.synetia.mc.R;
import com.larvalabs.svgandroid.SVG;
import com.larvalabs.svgandroid.SVGParser;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class ProfileBigImageView extends ImageView {

    /**
     * Width and height given to a silhouette, so the fragment sizes it like a square photo.
     */
    private static final int SILHOUETTE_DIMENSION = 400;

    public boolean isLoading;
    public boolean correctlyLoaded;
    public ProfileBigImageFragment parentFragment;
    /**
     * Pixel size of the loaded image, which the fragment reads to compute its height.
     */
    public int originalWidth;
    public int originalHeight;
    private String photourl;

    private void initialize() {
        this.isLoading = false;
        this.correctlyLoaded = false;
        this.photourl = "";
    }

    @SuppressWarnings("unused")
    public void reinitialize() {
        initialize();
        setImageResource(getResources().getColor(R.color.transparent));
    }

    @SuppressWarnings("unused")
    public ProfileBigImageView(Context context) {
        super(context);
        initialize();
    }

    @SuppressWarnings("unused")
    public ProfileBigImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    @SuppressWarnings("unused")
    public ProfileBigImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    @SuppressWarnings("unused")
    public void loadFromUrl(String url){
        loadFromUrl(url, 0);
    }

    public void loadFromUrl(String url, int gender) {
        if (url == null)
            return;

        // URLs are compared ignoring case; a different URL clears both flags, so it is requested
        // even while another load is running.
        if (!url.toLowerCase().equals(this.photourl.toLowerCase())) {
            this.correctlyLoaded = false;
            this.isLoading = false;
        }

        // If the same URL is already loaded or in flight, nothing happens.
        if (this.correctlyLoaded || this.isLoading) {
        } else {
            this.photourl = url;
            this.isLoading = true;
            this.correctlyLoaded = false;

            // URLs shorter than 6 characters or containing "nophoto" fall through to the
            // silhouette.
            if (url != null && url.length() >= 6 && !url.toLowerCase().contains("nophoto")) {
                Log.w("ProfileBiBiBi", "Loading photo " + url);
                setBackgroundColor(this.getResources().getColor(R.color.transparent));

                if (!url.contains("private_pic")) {
                    Picasso.get()
                            .load(url)
                            .into(mainPhotoTarget);
                } else {
                    // parentFragment must already be set here, since its activity is passed to the
                    // task.
                    new DownloadImageWithCookieTask(this, parentFragment.getActivity()).execute(url);
                }
            } else {
                SVG svg;
                // Gender 2 picks the female silhouette and 1 the male one; any other value leaves
                // the view unchanged and sends the fragment no callback.
                if (gender == 2) {
                    svg = SVGParser.getSVGFromResource(getResources(), R.raw.svg_female);
                } else if (gender == 1) {
                    svg = SVGParser.getSVGFromResource(getResources(), R.raw.svg_male);
                } else {
                    this.isLoading = false;
                    this.correctlyLoaded = false;
                    return;
                }

                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }

                this.originalHeight = ProfileBigImageView.SILHOUETTE_DIMENSION;
                this.originalWidth = ProfileBigImageView.SILHOUETTE_DIMENSION;
                this.isLoading = false;
                this.correctlyLoaded = true;
                // The flags are set before this call, so they already read as loaded while the
                // fragment resizes.
                this.parentFragment.finishedPhotoDownload();

                setBackgroundColor(this.getResources().getColor(R.color.white));
                setImageDrawable(svg.createPictureDrawable());
            }
        }
    }

    private Target mainPhotoTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // The size must be stored before finishedPhotoDownload, which reads it to compute the
            // height.
            ProfileBigImageView.this.originalHeight = bitmap.getHeight();
            ProfileBigImageView.this.originalWidth = bitmap.getWidth();

            ProfileBigImageView.this.setImageBitmap(bitmap);
            ProfileBigImageView.this.parentFragment.finishedPhotoDownload();

            ProfileBigImageView.this.isLoading = false;
            ProfileBigImageView.this.correctlyLoaded = true;
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            // Clearing both flags lets a later loadFromUrl with the same URL try again.
            ProfileBigImageView.this.isLoading = false;
            ProfileBigImageView.this.correctlyLoaded = false;
            ProfileBigImageView.this.parentFragment.failedPhotoDownload();
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            ProfileBigImageView.this.parentFragment.startsPhotoDownload();
        }
    };

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // This runs only after a successful load, so the fragment retries its deferred resize once
        // the view has been laid out.
        if (this.correctlyLoaded) {
            this.parentFragment.isViewReady();
        }
    }

}

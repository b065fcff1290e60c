package com.synetia.mc.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.larvalabs.svgandroid.SVG;
import com.larvalabs.svgandroid.SVGParser;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.synetia.mc.API.DownloadImageWithCookieTask;
import com.synetia.mc.R;

/**
 * A member's photo in a list row or the drawer header. Public photos come through Picasso,
 * private ones with the session cookie, and a member without a photo shows the silhouette of
 * their gender.
 */
public class ProfileImageView extends ImageView {

    public ProfileImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * For my own pictures (the drawer header, my photos), so a missing photo shows my gender.
     */
    public void loadFromUrl(String url, boolean isPrivate) {
        // Uses the shared user's gender, which is 0 after a log out and so shows no silhouette.
        loadFromUrl(url, UserStatus.sharedUser().gender, isPrivate);
    }

    public void loadFromUrl(String url, int gender, boolean isPrivate) {
        // 0 by 0 loads the photo at its own size.
        load(url, gender, isPrivate, 0, 0);
    }

    /**
     * A width and height above 0 have Picasso resize the photo to them.
     */
    protected void load(String url, int gender, boolean isPrivate, int width, int height) {
        // Rows are reused, so a load still pending for this view is dropped.
        Picasso.get().cancelRequest(this);

        // Short URLs or ones containing "nophoto" are treated as no photo, as in ProfileBigImageView.
        if (url == null || url.length() < 6 || url.toLowerCase().contains("nophoto")) {
            showSilhouette(gender);
        } else if (isPrivate || url.contains("private_pic")) {
            // The cookie is needed for private pictures. The width and height are not applied on
            // this path.
            new DownloadImageWithCookieTask(this, getContext()).execute(url);
        } else {
            RequestCreator request = Picasso.get().load(url);
            if (width > 0 && height > 0) {
                // centerCrop fills the whole size and trims the overflow: a 200x100 photo into
                // 90x90 is scaled to 180x90, then cut to 90x90.
                request.resize(width, height).centerCrop();
            }
            request.into(this);
        }
    }

    /**
     * Gender 1 is a man and 2 a woman; any other value has no silhouette and leaves the view
     * empty.
     */
    private void showSilhouette(int gender) {
        if (gender != 1 && gender != 2) {
            // Clears the photo a reused row still showed.
            setImageDrawable(null);
            return;
        }
        // Only 2 gets the female silhouette; 1 gets the male one.
        SVG svg = SVGParser.getSVGFromResource(getResources(), gender == 2 ? R.raw.svg_female : R.raw.svg_male);
        // Picture drawables built from SVG need a software layer.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        setImageDrawable(svg.createPictureDrawable());
    }
}

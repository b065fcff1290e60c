package com.synetia.mc.core;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The photo of a grid cell (layout mc_thumbnail), loaded at the size of the cell.
 */
public class ProfileThumbnailImageView extends ProfileImageView {

    public ProfileThumbnailImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A grid photo is never loaded as private. A width or height of 0 skips the resize.
     */
    public void loadFromUrl(String url, int gender, int width, int height) {
        load(url, gender, false, width, height);
    }
}

/*
 * Replacement for svg-android's SVG (no registry serves svg-android): the picture an SVG file was
 * drawn to by SVGParser.
 */
package com.larvalabs.svgandroid;

import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;

public class SVG {
    private final Picture mPicture;

    SVG(Picture picture) {
        mPicture = picture;
    }

    public PictureDrawable createPictureDrawable() {
        return new PictureDrawable(mPicture);
    }
}

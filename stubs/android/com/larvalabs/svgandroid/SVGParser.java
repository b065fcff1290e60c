/*
 * Replacement for svg-android's SVGParser (no registry serves svg-android). It hands the parsing
 * and drawing on to androidsvg. As in svg-android, a file that can't be parsed throws an unchecked
 * exception.
 */
package com.larvalabs.svgandroid;

import android.content.res.Resources;

import com.caverock.androidsvg.SVGParseException;

public class SVGParser {

    public static SVG getSVGFromResource(Resources resources, int resId) {
        try {
            return new SVG(com.caverock.androidsvg.SVG.getFromResource(resources, resId).renderToPicture());
        } catch (SVGParseException e) {
            throw new RuntimeException("Could not parse the SVG resource " + resId, e);
        }
    }
}

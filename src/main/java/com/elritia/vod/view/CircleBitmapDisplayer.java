package com.elritia.vod.view;

/**
 * Shows the loaded image cropped to a circle (round album covers).
 */
public class CircleBitmapDisplayer extends com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer {

    public CircleBitmapDisplayer() {
        super();
    }
}

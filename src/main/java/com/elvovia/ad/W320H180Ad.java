package com.elvovia.ad;

import android.app.Activity;

/**
 * An ad of 320:180, as wide as it is given.
 */
public final class W320H180Ad extends AdLayout {

    public W320H180Ad(Activity activity, String spotId, int width) {
        super(activity, spotId, width);
    }

    @Override
    public int getLogicalHeight() {
        // Integer division rounds down; e.g. a width of 300 gives 54,000 / 320 = 168.
        return getLogicalWidth() * 180 / 320;
    }
}

package com.elvovia.ad;

import android.app.Activity;

/**
 * An ad that the game lays out itself, as wide as it is given and as tall as the loaded
 * ad's aspect ratio makes it.
 */
public final class CustomLayoutAd extends AdLayout {

    /**
     * width is the logical width; the height follows once an ad is loaded.
     */
    public CustomLayoutAd(Activity activity, String spotId, int width) {
        super(activity, spotId, width);
    }
}

package com.elvovia.ad;

import android.app.Activity;

/**
 * An ad shown among the game's content, as wide as it is given and as tall as the loaded
 * ad's aspect ratio makes it.
 */
public final class InFeedAd extends AdLayout {

    /**
     * width is the logical width; the height follows once an ad is loaded.
     */
    public InFeedAd(Activity activity, String spotId, int width) {
        super(activity, spotId, width);
    }
}

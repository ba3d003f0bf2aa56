package com.elvovia.ad;

/**
 * Kinds of ads: MOVIE is the type of an ad whose main resource is a movie; the others are the slot
 * types that InitConfig enables.
 */
public enum AdType {
    /**
     * AdLayout gives every loaded ad this type; InitConfig never enables it as a slot type.
     */
    MOVIE,
    INTERSTITIAL_LANDSCAPE,
    INTERSTITIAL_PORTRAIT,
    IN_FEED,
    W320_H180,
    CUSTOM_LAYOUT
}

package com.elvovia.ad.internal.download;

/**
 * Who asks for a download, highest first.
 */
public enum DownloadRequesterPriority {
    PLAYING,
    LOADED,
    DEFAULT;

    /**
     * Above zero when a ranks above b, zero when they are the same.
     */
    public static int compare(DownloadRequesterPriority a, DownloadRequesterPriority b) {
        // Earlier constants rank higher: compare(PLAYING, DEFAULT) is 2 - 0 = 2.
        return b.ordinal() - a.ordinal();
    }
}

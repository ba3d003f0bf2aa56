package com.elvovia.ad.internal.download;

import com.elvovia.ad.internal.AdData;
import com.elvovia.ad.internal.ad.Ad;

import java.lang.ref.WeakReference;

/**
 * An ad's request for its resources; the ad is held weakly, so a download does not keep a
 * discarded ad.
 */
public final class DownloadRequest {
    private final WeakReference<Ad> ad;
    private final WeakReference<AdData> adData;
    public final DownloadRequesterPriority priority;

    public DownloadRequest(Ad ad, AdData adData, DownloadRequesterPriority priority) {
        this.ad = new WeakReference<>(ad);
        // A WeakReference to null returns null from get(), so forAd and forAdData each fill only
        // one of the two.
        this.adData = new WeakReference<>(adData);
        this.priority = priority;
    }

    public static DownloadRequest forAd(Ad ad) {
        return new DownloadRequest(ad, null, DownloadRequesterPriority.DEFAULT);
    }

    public static DownloadRequest forAdData(AdData adData) {
        return new DownloadRequest(null, adData, DownloadRequesterPriority.LOADED);
    }

    /**
     * The requested ad, or null once it is gone.
     */
    public Ad getAd() {
        AdData data = adData.get();
        // AdData takes precedence when both are set; either one may already have been collected.
        return data != null ? data.ad : ad.get();
    }

    /**
     * False once the ad, or the AdData holding it, has been collected.
     */
    public boolean isReady() {
        return getAd() != null;
    }
}

package com.elvovia.ad.internal;

import com.elvovia.ad.internal.ad.Ad;

/**
 * A loaded ad as an ad view holds it.
 */
public final class AdData {
    /**
     * DownloadRequest holds the AdData weakly and reaches the ad through this field.
     */
    public final Ad ad;

    public AdData(Ad ad) {
        this.ad = ad;
    }
}

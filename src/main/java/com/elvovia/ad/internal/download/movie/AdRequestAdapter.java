/*
 * Answers the movie manager's questions for a prefetch request made without a listener. Data,
 * finish and error events are dropped; the queries are answered from the request's ad and
 * readiness, and priority comes from the request. A request that is not ready, or whose ad is
 * gone, reports no space and does not want the whole movie.
 */
package com.elvovia.ad.internal.download.movie;

import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.download.DownloadRequest;
import com.elvovia.ad.internal.download.DownloadRequesterPriority;

final class AdRequestAdapter implements MovieRequestCallback {
    private DownloadRequest adRequest;

    @Override
    public final void onFinished() {
        // No callback is needed.
    }

    @Override
    public final void onError(DownloadError error) {
        // No callback is needed.
    }

    @Override
    public final void onData(byte[] data, int offset, int length, int readPos) {
        // No callback is needed.
    }

    /**
     * Non-rewarded ads always have space while ready; rewarded ads only while under their prefetch
     * size. Example: with prefetch.bytes 100000, 99999 returns true and 100000 returns false, so a
     * suspended task stays suspended for this requester.
     */
    @Override
    public final boolean hasSpaceFor(int bytes) {
        Ad ad = adRequest.getAd();
        if (ad == null || !adRequest.isReady()) {
            return false;
        }
        if (!ad.isRewarded()) {
            return true;
        }
        if (bytes < ad.prefetch.bytes) {
            return true;
        }
        return false;
    }

    @Override
    public final boolean isActive() {
        // tryDownload keeps this callback on a task only while the request is ready.
        return adRequest.isReady();
    }

    /**
     * Rewarded ads never want the whole movie because they only prefetch.
     */
    @Override
    public final boolean wantsWholeMovie() {
        Ad ad = adRequest.getAd();
        if (ad == null || !adRequest.isReady()) {
            return false;
        }
        if (ad.isRewarded()) {
            return false;
        }
        return true;
    }

    @Override
    public final DownloadRequesterPriority getPriority() {
        return adRequest.priority;
    }

    AdRequestAdapter(DownloadRequest adRequest) {
        this.adRequest = adRequest;
    }
}

/*
 * Wraps a player's listener as a PLAYING-priority requester for the movie manager without keeping
 * the listener alive. Events are forwarded only while the listener can still be reached, and
 * dropped silently after it has been collected. Whether the callback stays attached depends on the
 * request's readiness, while whether a suspended download may resume depends on the listener being
 * reachable and active.
 */
package com.elvovia.ad.internal.download.movie;

import com.elvovia.ad.internal.AdData;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.download.DownloadRequest;
import com.elvovia.ad.internal.download.DownloadRequesterPriority;

import java.lang.ref.WeakReference;

final class WeakListenerRequest implements MovieRequestCallback {

    private final DownloadRequest adRequest;
    /**
     * Weak, so a task holding this callback does not keep the listener from being collected.
     */
    private final WeakReference<MovieDownloadListener> listener;

    @Override
    public void onFinished() {
        MovieDownloadListener l = listener.get();
        if (l != null) {
            l.onFinished();
        }
    }

    @Override
    public void onError(DownloadError error) {
        MovieDownloadListener l = listener.get();
        if (l != null) {
            l.onError(error);
        }
    }

    @Override
    public void onData(byte[] data, int offset, int length, int readPos) {
        MovieDownloadListener l = listener.get();
        if (l != null) {
            l.onData(data, offset, length, readPos);
        }
    }

    /**
     * The byte count is ignored: a player resumes the download whenever its listener is reachable
     * and active.
     */
    @Override
    public boolean hasSpaceFor(int bytes) {
        MovieDownloadListener l = listener.get();
        return l != null && l.isActive();
    }

    /**
     * Checks the request, not the listener, so a collected listener does not by itself detach this
     * callback.
     */
    @Override
    public boolean isActive() {
        return adRequest.isReady();
    }

    @Override
    public boolean wantsWholeMovie() {
        Ad ad = adRequest.getAd();
        // returns false when the request is already invalid.
        if (ad == null || !adRequest.isReady()) {
            return false;
        }
        if (ad.isRewarded()) {
            return false;
        }
        return true;
    }

    @Override
    public DownloadRequesterPriority getPriority() {
        return adRequest.priority;
    }

    WeakListenerRequest(AdData adData, MovieDownloadListener listener) {
        // PLAYING here is what lets StartPlayingRunnable cancel non-playing downloads in favour of
        // this one.
        adRequest = new DownloadRequest(null, adData, DownloadRequesterPriority.PLAYING);
        this.listener = new WeakReference<>(listener);
    }
}

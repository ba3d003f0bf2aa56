/*
 * Prefetches the main video of one loaded movie ad through the movie manager. tryDownload screens
 * the ad and hands the manager an AdRequestAdapter with the request's own priority; only when a
 * callback is attached does the run void the pending check, cancel active non-playing downloads if
 * a playing task can start, requeue failed tasks and refill. Any other outcome leaves the manager
 * untouched.
 */
package com.elvovia.ad.internal.download.movie;

import com.elvovia.ad.AdType;
import com.elvovia.ad.internal.AdData;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.ResourceKey;
import com.elvovia.ad.internal.download.DownloadRequest;
import com.elvovia.ad.internal.download.DownloadRequesterPriority;
import com.elvovia.ad.internal.download.handle.DownloadHandle;
import com.elvovia.ad.internal.resource.ResourceStatus;
import com.elvovia.ad.internal.util.Result;

public final class TryDownloadAdRunnable implements Runnable {

    final MovieResourceCacheDownloadManager manager;
    final AdData adData;

    @Override
    public void run() {
        DownloadRequest request = DownloadRequest.forAdData(adData);
        Result<Boolean> tried = tryDownload(request);
        // A failed size read is treated like false: nothing further happens.
        if (!tried.success || !tried.value) {
            return;
        }
        // Voids any delayed check; the refill below replaces it.
        manager.pendingToken = null;

        // cancel active non-playing downloads when a playing request can start.
        boolean promoted = false;
        // The scan covers all waiting tasks, not just the one added here.
        for (MovieDownloadTask task : manager.allRequests) {
            if (task.getPriority() == DownloadRequesterPriority.PLAYING && task.isWaiting() && task.canStart()) {
                promoted = true;
                break;
            }
        }
        if (promoted) {
            for (MovieDownloadTask task : manager.activeRequests) {
                if (task.getPriority() != DownloadRequesterPriority.PLAYING) {
                    DownloadHandle handle;
                    synchronized (task.lock) {
                        // Only DOWNLOADING tasks are cancelled; the handle is read under the task
                        // lock and cancelled outside it.
                        if (task.state != MovieDownloadTask.State.DOWNLOADING) {
                            continue;
                        }
                        handle = task.handle;
                    }
                    handle.cancel();
                }
            }
        }

        // target of retry
        for (MovieDownloadTask task : manager.allRequests) {
            // Each FAILED task returns to QUEUED with its retryCount raised, before refill runs.
            synchronized (task.lock) {
                if (task.state == MovieDownloadTask.State.FAILED) {
                    // retries this task.
                    task.state = MovieDownloadTask.State.QUEUED;
                    ++task.retryCount;
                }
            }
        }

        // adds and starts new ones if possible.
        manager.refill();
    }

    /**
     * Screens the ad before involving the manager: gone, not ready, not a movie or already cached
     * give false, and a failed size read is passed on as a failure. A rewarded ad stops once its
     * prefetch size is on disk. Example: with prefetch.bytes 200000, 200000 downloaded gives false
     * while 150000 goes on to the manager.
     */
    private Result<Boolean> tryDownload(DownloadRequest request) {
        Ad ad = request.getAd();
        if (ad == null || !request.isReady() || ad.type != AdType.MOVIE) {
            return Result.of(false);
        }
        ResourceKey key = ad.mainKey;
        ResourceStatus status = manager.downloader.getStatus(key);
        if (status.isCached()) {
            return Result.of(false);
        }
        Result<Integer> getBytesResult = status.getDownloadedBytes();
        if (!getBytesResult.success) {
            return Result.failure(getBytesResult.error);
        }
        if (ad.isRewarded()) {
            if (getBytesResult.value >= ad.prefetch.bytes) {
                return Result.of(false);
            }
        }

        // The adapter carries the request's own priority, and for a rewarded ad it keeps a
        // suspended task from resuming past the prefetch size.
        return manager.tryDownload(key, status, new AdRequestAdapter(request));
    }

    public TryDownloadAdRunnable(MovieResourceCacheDownloadManager manager, AdData adData) {
        this.manager = manager;
        this.adData = adData;
    }
}

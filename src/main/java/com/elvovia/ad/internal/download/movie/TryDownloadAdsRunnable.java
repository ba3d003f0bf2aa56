/*
 * Prefetches the main videos of a batch of ads, handing each one that passes the checks to the
 * movie manager with an AdRequestAdapter. A failure or refusal for one ad does not stop the
 * others. If at least one callback was attached, the run voids the pending check, cancels active
 * non-playing downloads when a playing task can start, requeues failed tasks and refills once for
 * the whole batch. An empty list or a batch where nothing is added changes nothing.
 */
package com.elvovia.ad.internal.download.movie;

import com.elvovia.ad.AdType;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.ResourceKey;
import com.elvovia.ad.internal.download.DownloadRequest;
import com.elvovia.ad.internal.download.DownloadRequesterPriority;
import com.elvovia.ad.internal.download.handle.DownloadHandle;
import com.elvovia.ad.internal.resource.ResourceStatus;
import com.elvovia.ad.internal.util.Result;

import java.util.List;

public final class TryDownloadAdsRunnable implements Runnable {

    final MovieResourceCacheDownloadManager manager;
    final List<Ad> ads;

    @Override
    public void run() {
        // Becomes true only when at least one ad got a callback attached; failed or refused ads do
        // not count.
        boolean added = false;
        for (Ad ad : ads) {
            DownloadRequest request = DownloadRequest.forAd(ad);
            Result<Boolean> tried = tryDownload(request);
            if (tried.success && tried.value) {
                added = true;
            }
        }
        if (added) {
            // Voids any delayed check, since the single refill below reassesses all tasks.
            manager.pendingToken = null;

            // cancel active non-playing downloads when a playing request can start.
            boolean promoted = false;
            // Looks for any waiting PLAYING task that can start, not only tasks from this batch.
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
                            // Only DOWNLOADING tasks are cancelled; the handle is read under the
                            // lock and the cancel is called outside it.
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
                // Each FAILED task returns to QUEUED with a higher retryCount before the refill.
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
    }

    /**
     * Gone, not-ready, non-movie and cached ads give false, and a failed size read gives a
     * failure. A rewarded ad is skipped once its prefetch size is on disk. Example: with
     * prefetch.bytes 50000 and 60000 downloaded it is skipped; with 40000 downloaded it goes on to
     * the manager.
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

        return manager.tryDownload(key, status, new AdRequestAdapter(request));
    }

    public TryDownloadAdsRunnable(MovieResourceCacheDownloadManager manager, List<Ad> ads) {
        this.manager = manager;
        this.ads = ads;
    }
}

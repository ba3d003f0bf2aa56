/*
 * Requests the main video of a movie ad for playback and, if that adds or joins a download,
 * reorders the manager's work. The listener is wrapped in a WeakListenerRequest with PLAYING
 * priority and passed to tryDownload. When a callback was attached, the pending check is voided,
 * active non-playing downloads are cancelled if a playing task can start, failed tasks are
 * requeued, and refill runs. Non-movie ads, cached resources, inactive requests and failed size
 * reads end the run with no other effect.
 */
package com.elvovia.ad.internal.download.movie;

import com.elvovia.ad.AdType;
import com.elvovia.ad.internal.AdData;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.ResourceKey;
import com.elvovia.ad.internal.download.DownloadRequesterPriority;
import com.elvovia.ad.internal.download.handle.DownloadHandle;
import com.elvovia.ad.internal.resource.ResourceStatus;
import com.elvovia.ad.internal.util.Result;

public final class StartPlayingRunnable implements Runnable {

    final MovieResourceCacheDownloadManager manager;
    final AdData adData;
    final MovieDownloadListener listener;

    @Override
    public void run() {
        // adData.ad is dereferenced here without a null check.
        Ad ad = adData.ad;
        if (ad.type != AdType.MOVIE) {
            return;
        }
        ResourceKey key = ad.mainKey;
        ResourceStatus status = manager.downloader.getStatus(key);
        // The wrapper's PLAYING priority is what lets this request cancel lower-priority downloads
        // below.
        MovieRequestCallback callback = new WeakListenerRequest(adData, listener);
        Result<Boolean> tried = manager.tryDownload(key, status, callback);
        // Both a failure and false end here, so the retry token and queues are left as they were.
        if (!tried.success || !tried.value) {
            return;
        }
        // Voids any scheduled check, since the refill below reassesses everything.
        manager.pendingToken = null;

        // cancel active non-playing downloads when a playing request can start.
        boolean promoted = false;
        // True if any waiting PLAYING task can start, including the one just added or joined.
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
                        // A task not in DOWNLOADING is skipped; the handle is read under the lock
                        // and cancelled outside it.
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
            // Every FAILED task is put back to QUEUED with its retryCount raised, so refill can
            // consider it again.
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

    public StartPlayingRunnable(MovieResourceCacheDownloadManager manager, AdData adData, MovieDownloadListener listener) {
        this.manager = manager;
        this.adData = adData;
        this.listener = listener;
    }
}

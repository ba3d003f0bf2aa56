/*
 * Turns a batch of ads into auxiliary-resource download tasks and appends them to the manager's
 * default queue, then wakes the manager. For each ad, createTask collects every resource key
 * except a movie ad's main video, and ads that yield no keys are skipped. Once at least one task
 * is queued, the manager is either restarted or, while playing tasks are waiting, slots are freed
 * by cancelling active requests that serve no playing task. The runnable reads and writes the
 * manager's queues, flags and active list directly; only each request's cancelled flag and handle
 * are guarded, by that request's lock.
 */
package com.elvovia.ad.internal.download.auxiliary;

import com.elvovia.ad.AdType;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.ResourceKey;
import com.elvovia.ad.internal.download.DownloadRequest;
import com.elvovia.ad.internal.download.DownloadRequesterPriority;
import com.elvovia.ad.internal.download.handle.DownloadHandle;

import java.util.ArrayList;
import java.util.List;

public final class AddDefaultQueueRunnable implements Runnable {

    final AuxiliaryResourceCacheDownloadManager manager;
    final List<Ad> ads;

    @Override
    public void run() {
        // Stays false when no ad produced a task, so an empty or all-skipped batch leaves the
        // manager and any scheduled retry untouched.
        boolean added = false;
        for (Ad ad : ads) {
            DownloadRequest request = DownloadRequest.forAd(ad);
            AuxiliaryResourceTask task = createTask(request);
            if (task != null) {
                added = true;
                manager.defaultQueue.pending.addLast(task);
            }
        }
        if (added) {
            // Clearing the token makes a retry already posted by scheduleRetry return without
            // acting, because its token no longer equals pendingToken.
            manager.pendingToken = null;

            // When not running or no playing task waits, a normal refill runs; otherwise slots
            // are freed by cancelling requests that serve no playing task.
            if (!manager.running || manager.playingQueue.pending.isEmpty()) {
                manager.restart();
            }
            else {
                // cancel active downloads that no playing ad is waiting for.
                for (AuxiliaryResourceRequest request : manager.activeRequests) {
                    // A request counts as serving a playing ad if any one of the tasks attached to
                    // it has PLAYING priority.
                    boolean noPlayingTask = true;
                    for (AuxiliaryResourceTask task : request.tasks) {
                        if (task.request.priority == DownloadRequesterPriority.PLAYING) {
                            noPlayingTask = false;
                            break;
                        }
                    }
                    if (noPlayingTask) {
                        DownloadHandle handle;
                        // cancelled is tested and set under the request's lock, so a request
                        // already cancelled is skipped and each one is cancelled at most once; the
                        // handle is read inside the lock and cancelled outside it.
                        synchronized (request.lock) {
                            if (request.cancelled) {
                                continue;
                            }
                            handle = request.handle;
                            request.cancelled = true;
                        }
                        // The handle can still be null here; then only the cancelled flag is set.
                        if (handle != null) {
                            handle.cancel();
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null when the ad is gone or no keys remain. Example: a MOVIE ad with resources
     * [main, icon] yields a task for [icon]; a MOVIE ad whose only resource is its main key yields
     * none; a non-MOVIE ad keeps its main key.
     */
    private AuxiliaryResourceTask createTask(DownloadRequest request) {
        Ad ad = request.getAd();
        if (ad == null) {
            return null;
        }
        List<ResourceKey> keys = new ArrayList<>();
        for (ResourceKey key : ad.resources) {
            // do not download main video here.
            if (!(key.equals(ad.mainKey) && ad.type == AdType.MOVIE)) {
                keys.add(key);
            }
        }
        if (keys.isEmpty()) {
            return null;
        }
        return new AuxiliaryResourceTask(request, manager.downloader, keys, manager.environment);
    }

    public AddDefaultQueueRunnable(AuxiliaryResourceCacheDownloadManager manager, List<Ad> ads) {
        this.manager = manager;
        this.ads = ads;
    }
}

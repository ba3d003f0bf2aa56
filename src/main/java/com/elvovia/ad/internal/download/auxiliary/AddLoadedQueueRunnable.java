package com.elvovia.ad.internal.download.auxiliary;

import com.elvovia.ad.AdType;
import com.elvovia.ad.internal.AdData;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.ResourceKey;
import com.elvovia.ad.internal.download.DownloadRequest;
import com.elvovia.ad.internal.download.DownloadRequesterPriority;
import com.elvovia.ad.internal.download.handle.DownloadHandle;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds one loaded ad's auxiliary resources to the loaded queue.
 */
public final class AddLoadedQueueRunnable implements Runnable {

    final AuxiliaryResourceCacheDownloadManager manager;
    final AdData adData;

    @Override
    public void run() {
        DownloadRequest request = DownloadRequest.forAdData(adData);
        AuxiliaryResourceTask task = tryEnqueue(request);
        if (task == null) {
            return;
        }
        manager.loadedQueue.pending.addLast(task);
        // Clearing the token cancels any scheduled retry, since this refill replaces it.
        manager.pendingToken = null;

        // Refill normally, or with playing work waiting, cancel requests that serve no playing
        // task.
        if (!manager.paused || manager.playingQueue.pending.isEmpty()) {
            manager.pause();
        }
        else {
            // cancel active downloads that no playing ad is waiting for.
            for (AuxiliaryResourceRequest request1 : manager.activeRequests) {
                boolean noMainVideo = true;
                for (AuxiliaryResourceTask task1 : request1.tasks) {
                    if (task1.request.priority == DownloadRequesterPriority.PLAYING) {
                        noMainVideo = false;
                        break;
                    }
                }
                if (noMainVideo) {
                    DownloadHandle handle;
                    // Checked and set under the lock so each request is cancelled once.
                    synchronized (request1.lock) {
                        if (request1.cancelled) {
                            continue;
                        }
                        handle = request1.handle;
                        request1.cancelled = true;
                    }
                    if (handle != null) {
                        handle.cancel();
                    }
                }
            }
        }
    }

    /**
     * Null for a missing ad or when only the movie main key would remain.
     */
    private AuxiliaryResourceTask tryEnqueue(DownloadRequest request) {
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
        return new AuxiliaryResourceTask(request, manager.downloader, keys, manager.fileCache);
    }

    public AddLoadedQueueRunnable(AuxiliaryResourceCacheDownloadManager manager, AdData adData) {
        this.manager = manager;
        this.adData = adData;
    }
}

/*
 * Queues the auxiliary resources of one loaded ad on the manager's loaded queue and wakes the
 * manager. createTask keeps every resource key except a movie ad's main video; with no ad or no
 * remaining keys, nothing is queued and nothing else changes. After queuing, the manager is
 * restarted unless it is running with playing tasks pending, in which case active requests that
 * serve no playing task are cancelled to free slots. Each request's lock guards only its cancelled
 * flag and handle.
 */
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

public final class AddLoadedQueueRunnable implements Runnable {

    final AuxiliaryResourceCacheDownloadManager manager;
    final AdData adData;

    @Override
    public void run() {
        DownloadRequest request = DownloadRequest.forAdData(adData);
        AuxiliaryResourceTask task = createTask(request);
        // The early return also leaves pendingToken alone, so a retry already scheduled still
        // fires.
        if (task == null) {
            return;
        }
        manager.loadedQueue.pending.addLast(task);
        // Voids any retry posted earlier, since its token check will no longer match.
        manager.pendingToken = null;

        if (!manager.running || manager.playingQueue.pending.isEmpty()) {
            manager.restart();
        }
        else {
            // cancel active downloads that no playing ad is waiting for.
            for (AuxiliaryResourceRequest activeRequest : manager.activeRequests) {
                // A request is spared if any task attached to it has PLAYING priority.
                boolean noPlayingTask = true;
                for (AuxiliaryResourceTask requestTask : activeRequest.tasks) {
                    if (requestTask.request.priority == DownloadRequesterPriority.PLAYING) {
                        noPlayingTask = false;
                        break;
                    }
                }
                if (noPlayingTask) {
                    DownloadHandle handle;
                    // Checking and setting cancelled under the lock skips requests already
                    // cancelled; handle.cancel() is called after the lock is released, and only
                    // when a handle exists.
                    synchronized (activeRequest.lock) {
                        if (activeRequest.cancelled) {
                            continue;
                        }
                        handle = activeRequest.handle;
                        activeRequest.cancelled = true;
                    }
                    if (handle != null) {
                        handle.cancel();
                    }
                }
            }
        }
    }

    /**
     * Example: a MOVIE ad with resources [main, thumb] gets a task for [thumb]; one whose only
     * resource is its main key returns null, as does a request whose ad is gone.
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

    public AddLoadedQueueRunnable(AuxiliaryResourceCacheDownloadManager manager, AdData adData) {
        this.manager = manager;
        this.adData = adData;
    }
}

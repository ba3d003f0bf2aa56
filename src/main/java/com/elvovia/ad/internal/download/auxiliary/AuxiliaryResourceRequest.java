/*
 * Downloads one resource key for every task that needs it, resuming from the bytes already on
 * disk. start completes at once for a cached key, or fails with the status's error. Otherwise it
 * hands the download to the manager's downloader and keeps the handle. Completion is posted to the
 * manager's thread, where the key leaves each task's active set before the manager removes this
 * request and refills. Errors and stops go straight to the manager.
 */
package com.elvovia.ad.internal.download.auxiliary;

import com.elvovia.ad.internal.ErrorInfo;
import com.elvovia.ad.internal.ad.ResourceKey;
import com.elvovia.ad.internal.download.config.DownloadConfig;
import com.elvovia.ad.internal.download.handle.DownloadHandle;
import com.elvovia.ad.internal.resource.ResourceDownloader;
import com.elvovia.ad.internal.resource.ResourceStatus;
import com.elvovia.ad.internal.util.Result;

import java.util.ArrayList;
import java.util.List;

/**
 * The one download of a key, shared by every task that needs it; it reports back to the manager.
 */
final class AuxiliaryResourceRequest implements ResourceDownloader.Listener {
    final ResourceKey key;
    // touched only on the manager's thread
    final List<AuxiliaryResourceTask> tasks = new ArrayList<>();
    /**
     * Guards handle while start stores it.
     */
    final Object lock = new Object();
    boolean cancelled;
    DownloadHandle handle;
    private final ResourceStatus status;
    private final DownloadConfig config;
    private final AuxiliaryResourceCacheDownloadManager manager;

    AuxiliaryResourceRequest(ResourceKey key, ResourceStatus status, AuxiliaryResourceTask task, DownloadConfig config,
                             AuxiliaryResourceCacheDownloadManager manager) {
        this.key = key;
        this.status = status;
        this.config = config;
        this.manager = manager;
        tasks.add(task);
    }

    void addTask(AuxiliaryResourceTask task) {
        tasks.add(task);
    }

    /**
     * Resumes from the bytes on disk; a cached key completes at once.
     */
    void start() {
        if (status.isCached()) {
            onComplete();
            return;
        }
        // If, say, 4096 bytes are already on disk, the download resumes at offset 4096.
        Result<Integer> downloaded = status.getDownloadedBytes();
        if (!downloaded.success) {
            onError(downloaded.error);
            return;
        }
        synchronized (lock) {
            handle = manager.downloader.download(status, downloaded.value, config, this);
        }
    }

    @Override
    public boolean onData(byte[] data, int offset, int length, int position) {
        // Chunks of data are not looked at here; only completion, error and stop matter to this
        // request.
        return true;
    }

    @Override
    public void onComplete() {
        // tasks and their activeKeys are touched only on the manager's thread, so the update is
        // posted there.
        manager.handler.post(new Runnable() {
            @Override
            public void run() {
                for (AuxiliaryResourceTask task : tasks) {
                    task.activeKeys.remove(key);
                }
                // This runs after the key has left every task's active set.
                manager.removeAndRefill(AuxiliaryResourceRequest.this);
            }
        });
    }

    @Override
    public void onError(ErrorInfo error) {
        manager.onRequestFailed(this, error);
    }

    @Override
    public void onStop() {
        // A stopped download goes back to the manager to be queued again.
        manager.requeue(this);
    }
}

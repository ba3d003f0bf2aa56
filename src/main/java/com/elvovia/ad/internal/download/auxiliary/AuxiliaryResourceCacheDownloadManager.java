/*
 * Downloads the auxiliary resources of ads through three priority queues, with up to three
 * requests active at a time. Tasks sit in the playing, loaded or default queue; removeAndRefill
 * always draws from the highest non-empty queue and starts one request per distinct resource key,
 * attaching further tasks to a request already running for that key. Requeue and failure callbacks
 * are posted to the handler, so the queues and active list are changed from that handler's thread.
 * Failed tasks collect in each queue's failed list; when nothing is left to start and no request
 * is active, one delayed retry is scheduled, and restart moves the failed tasks back to pending. A
 * token scheme makes only the latest scheduled retry act.
 */
package com.elvovia.ad.internal.download.auxiliary;

import android.os.Handler;
import android.os.HandlerThread;

import com.elvovia.ad.internal.ErrorInfo;
import com.elvovia.ad.internal.ad.ResourceKey;
import com.elvovia.ad.internal.download.config.DownloadConfig;
import com.elvovia.ad.internal.environment.AdEnvironment;
import com.elvovia.ad.internal.resource.ResourceDownloader;
import com.elvovia.ad.internal.resource.ResourceStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class AuxiliaryResourceCacheDownloadManager {

    public final HandlerThread thread;
    final ResourceDownloader downloader;
    /**
     * Not set in this constructor; requeue, onRequestFailed and scheduleRetry post to it, so it
     * must be assigned before any of them runs.
     */
    public Handler handler;
    // token of the latest scheduled retry
    Object pendingToken;
    /**
     * Set by restart and cleared only by scheduleFailedRetry, once all queues are drained with
     * nothing active.
     */
    boolean running;
    final AdEnvironment environment;
    private final DownloadConfig config;
    /**
     * Counts distinct resource keys in flight, since tasks that share a key share one request.
     */
    private final int maxConcurrent;

    /**
     * Each queue is built with a different value (30000L, 30000L and 500L for playing);
     * scheduleFailedRetry passes the chosen queue's retryDelayMillis to postDelayed.
     */
    RequestQueue defaultQueue;
    RequestQueue loadedQueue;
    RequestQueue playingQueue;

    /**
     * Holds at most one request per key; startDownload checks it before creating a request.
     */
    List<AuxiliaryResourceRequest> activeRequests;

    public AuxiliaryResourceCacheDownloadManager(
            AdEnvironment environment, ResourceDownloader downloader, DownloadConfig config) {
        thread = new HandlerThread("AuxiliaryResourceCacheDownloadManager");
        this.environment = environment;
        this.downloader = downloader;
        this.config = config;

        maxConcurrent = 3;
        pendingToken = null;
        running = false;

        activeRequests = new ArrayList<>();
        defaultQueue = new RequestQueue(30000L);
        loadedQueue = new RequestQueue(30000L);
        playingQueue = new RequestQueue(500L);
    }

    /**
     * Moves failed tasks back to pending and refills the active slots; the running flag makes a
     * second call only fill the free slots until scheduleFailedRetry clears it.
     */
    final void restart() {
        if (running) {
            removeAndRefill(null);
            return;
        }
        running = true;
        // Failed tasks move back to pending only on a fresh start, not when restart is called
        // while already running.
        defaultQueue.restoreFailed();
        loadedQueue.restoreFailed();
        playingQueue.restoreFailed();
        removeAndRefill(null);
    }

    /**
     * Clearing the token first makes any delayed retry still queued on the handler return without
     * acting, so the restart is not repeated later.
     */
    final void cancelRetryAndRestart() {
        // discard pending
        pendingToken = null;
        restart();
    }

    /**
     * Only one retry is scheduled, using the delay of the highest-priority queue that has
     * failures. Example: with failures in both the playing and default queues, the playing queue's
     * delay is used, and the restart that follows restores the failed tasks of all three queues.
     */
    private void scheduleFailedRetry() {
        // Schedules a retry of failed tasks when no download is active.
        running = false;
        if (!playingQueue.failed.isEmpty()) {
            scheduleRetry(playingQueue.retryDelayMillis());
        }
        else if (!loadedQueue.failed.isEmpty()) {
            scheduleRetry(loadedQueue.retryDelayMillis());
        }
        else if (!defaultQueue.failed.isEmpty()) {
            scheduleRetry(defaultQueue.retryDelayMillis());
        }
    }

    /**
     * Strict priority: the loaded and default queues are served only while every higher queue has
     * no pending task.
     */
    private RequestQueue selectQueue() {
        if (!playingQueue.pending.isEmpty()) {
            return playingQueue;
        }
        else if (!loadedQueue.pending.isEmpty()) {
            return loadedQueue;
        }
        else if (!defaultQueue.pending.isEmpty()) {
            return defaultQueue;
        }
        else {
            return null;
        }
    }

    /**
     * A later call overwrites pendingToken, so an earlier posted runnable finds a different token
     * and returns; the identity check relies on each token being a new Object.
     */
    private void scheduleRetry(long delayMillis) {
        // generate unique token
        Object token = new Object();
        pendingToken = token;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!token.equals(pendingToken)) {
                    return;
                }
                pendingToken = null;
                restart();
            }
        }, delayMillis);
    }

    /**
     * For each attached task, the request's key moves from activeKeys to the end of pendingKeys. A
     * task that had no pending keys is first pushed onto the front of its priority queue, so
     * removeAndRefill draws from it again; an unknown priority throws. The request is then removed
     * and the slots refilled on the handler thread.
     */
    final void requeue(final AuxiliaryResourceRequest request) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (AuxiliaryResourceTask task : request.tasks) {
                    if (task.pendingKeys.isEmpty()) {
                        switch (task.request.priority) {
                            case PLAYING:
                                playingQueue.pending.addFirst(task);
                                break;
                            case LOADED:
                                loadedQueue.pending.addFirst(task);
                                break;
                            case DEFAULT:
                                defaultQueue.pending.addFirst(task);
                                break;
                            default:
                                throw new RuntimeException(
                                        String.format(
                                                "Unknown DownloadRequesterPriority: %s", task.request.priority.name()));
                        }
                    }
                    ResourceKey key = request.key;
                    task.activeKeys.remove(key);
                    task.pendingKeys.addLast(key);
                }
                // removeAndRefill for queue and active requests.
                removeAndRefill(request);
            }
        });
    }

    /**
     * Another task needing the same key joins the running request instead of starting a second
     * download, so one key is never fetched twice at once.
     */
    private void startDownload(ResourceKey key, AuxiliaryResourceTask task) {
        for (AuxiliaryResourceRequest request : activeRequests) {
            if (request.key.equals(key)) {
                request.addTask(task);
                return;
            }
        }
        ResourceStatus status = downloader.getStatus(key);
        AuxiliaryResourceRequest request = new AuxiliaryResourceRequest(key, status, task, config, this);
        request.start();
        activeRequests.add(request);
    }

    /**
     * On the handler thread, each attached task moves the key from activeKeys to failedKeys,
     * counts the failure and joins its queue's failed list. Error strings are kept per key until
     * 10 pile up for one key; then one report is sent and errorReported stops further collection.
     * Example: a task whose key fails for the 10th time reports once, with failureCount counting
     * the failures of all its keys.
     */
    final void onRequestFailed(final AuxiliaryResourceRequest request, final ErrorInfo error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (AuxiliaryResourceTask task : request.tasks) {
                    task.activeKeys.remove(request.key);
                    task.failedKeys.add(request.key);
                    ++task.failureCount;
                    if (!task.errorReported) {
                        if (task.errors == null) {
                            task.errors = new HashMap<>();
                        }
                        if (!task.errors.containsKey(request.key)) {
                            task.errors.put(request.key, new ArrayList<String>());
                        }
                        List<String> errors = task.errors.get(request.key);
                        errors.add(
                                String.format("[Download %s failed with DetailedError: %s]", request.key.url, error.toString()));
                        if (errors.size() >= 10) {
                            String msg = String.format("auxiliary resource cache download error is occurred %d times for ad %s. errors: %s",
                                    task.failureCount, task.adId, AuxiliaryResourceTask.joinErrors(errors));
                            task.reporter.report(msg);
                            task.errorReported = true;
                            task.errors = null;
                        }
                    }
                    switch (task.request.priority) {
                        case PLAYING:
                            playingQueue.failed.add(task);
                            break;
                        case LOADED:
                            loadedQueue.failed.add(task);
                            break;
                        case DEFAULT:
                            defaultQueue.failed.add(task);
                            break;
                        default:
                            throw new RuntimeException(
                                    String.format(
                                            "Unknown DownloadRequesterPriority: %s", task.request.priority.name()));
                    }
                }
                // removeAndRefill for queue and active requests.
                removeAndRefill(request);
            }
        });
    }

    /**
     * Passing null removes nothing and only fills free slots. The head task of the chosen queue
     * stays in place while nextKey keeps giving keys, so one task can fill several slots; it is
     * dropped once nextKey returns null. Example: one task with keys a and b and a free list fills
     * two slots from that task, then polls it off the queue.
     */
    final void removeAndRefill(AuxiliaryResourceRequest request) {
        activeRequests.remove(request);
        while (activeRequests.size() < maxConcurrent) {
            RequestQueue queue = selectQueue();
            if (queue != null) {
                AuxiliaryResourceTask task = queue.pending.peekFirst();
                ResourceKey key = task.nextKey();
                if (key != null) {
                    startDownload(key, task);
                }
                else {
                    queue.pending.pollFirst();
                }
            }
            else {
                // The failure retry is scheduled only when every queue is empty and no download is
                // in flight; otherwise a later requeue or failure call refills again.
                if (activeRequests.size() == 0) {
                    scheduleFailedRetry();
                }
                break;
            }
        }
    }
}

/*
 * Schedules movie downloads, one task per resource key, with at most two active at once.
 * tryDownload finds or creates a task and attaches a requester callback to it; refill prunes tasks
 * that are no longer waiting and starts the highest-priority startable ones. When nothing can run,
 * scheduleNextCheck posts a delayed ScheduledRefillRunnable, and pendingToken makes only the most
 * recent one act. Active and all-request lists are changed from the handler's thread through
 * posted runnables, while each task's own state is read and written under its lock.
 */
package com.elvovia.ad.internal.download.movie;

import android.os.Handler;
import android.os.HandlerThread;

import com.elvovia.ad.internal.ad.ResourceKey;
import com.elvovia.ad.internal.download.DownloadRequesterPriority;
import com.elvovia.ad.internal.download.config.DownloadConfig;
import com.elvovia.ad.internal.resource.ResourceDownloader;
import com.elvovia.ad.internal.resource.ResourceStatus;
import com.elvovia.ad.internal.util.Result;

import java.util.ArrayList;
import java.util.List;

// Movie resource downloads are dispatched onto the thread managed by this class.
public final class MovieResourceCacheDownloadManager {

    /**
     * Its looper is not bound here; handler is assigned outside this constructor and must be set
     * before removeActive, scheduleRefresh or scheduleNextCheck runs.
     */
    public final HandlerThread thread = new HandlerThread("MovieResourceCacheDownloadManager");
    final ResourceDownloader downloader;
    private final DownloadConfig config;
    public Handler handler;

    private final int maxConcurrent;

    /**
     * Identifies the latest scheduled check; setting it to null or a new object makes older
     * ScheduledRefillRunnables return early.
     */
    Object pendingToken = null;

    /**
     * Every task still waiting, whether queued, failed or active; refill drops the rest.
     */
    List<MovieDownloadTask> allRequests;

    /**
     * The subset being downloaded, capped by maxConcurrent.
     */
    List<MovieDownloadTask> activeRequests;

    /**
     * Handed to each new task at creation, so a later change only affects tasks created after it.
     */
    public int budgetBytes;

    public MovieResourceCacheDownloadManager(ResourceDownloader downloader, DownloadConfig config) {
        this.downloader = downloader;
        this.config = config;

        maxConcurrent = 2;

        allRequests = new ArrayList<>();
        activeRequests = new ArrayList<>();
        budgetBytes = 250000;
    }

    /**
     * Returns false without touching any task when the callback is inactive or the resource is
     * already cached, and fails only if the downloaded size cannot be read. The callback list is
     * rebuilt with inactive callbacks dropped and replaced under the lock, and wholeMovieRequested
     * never goes back to false. A task that is not suspended just gains the callback; a suspended
     * one resumes only if this callback has space. Example: a rewarded adapter with prefetch
     * 100000 on a task suspended at 120000 bytes leaves it suspended but still returns true.
     */
    final Result<Boolean> tryDownload(ResourceKey key, ResourceStatus status, MovieRequestCallback callback) {
        if (callback.isActive() && !status.isCached()) {
            // reuse the task for the same resource if there is one.
            MovieDownloadTask task = null;
            for (MovieDownloadTask existing : allRequests) {
                if (existing.key.equals(key)) {
                    task = existing;
                    break;
                }
            }
            if (task == null) {
                Result<Integer> getBytesResult = status.getDownloadedBytes();
                if (!getBytesResult.success) {
                    return Result.failure(getBytesResult.error);
                }
                task = new MovieDownloadTask(key, status, getBytesResult.value, config, this, budgetBytes);
                allRequests.add(task);
            }
            boolean wantsWhole = callback.wantsWholeMovie();
            int downloadedBytes;
            synchronized (task.lock) {
                List<MovieRequestCallback> callbacks = new ArrayList<>();
                for (MovieRequestCallback existing : task.callbacks) {
                    if (existing.isActive()) {
                        callbacks.add(existing);
                    }
                }
                callbacks.add(callback);
                task.callbacks = callbacks;
                if (!task.wholeMovieRequested && wantsWhole) {
                    task.wholeMovieRequested = true;
                }
                if (task.state != MovieDownloadTask.State.SUSPENDED) {
                    return Result.of(true);
                }
                downloadedBytes = task.downloadedBytes;
            }
            if (callback.hasSpaceFor(downloadedBytes)) {
                task.resume();
            }
            return Result.of(true);
        }
        return Result.of(false);
    }

    /**
     * The strict comparison keeps the earlier task on equal priority, so ties go to the order in
     * allRequests.
     */
    private MovieDownloadTask pickNext() {
        // pick the highest priority request.
        MovieDownloadTask next = null;
        for (MovieDownloadTask task : allRequests) {
            if (!task.canStart()) {
                continue;
            }
            if (next == null || DownloadRequesterPriority.compare(task.getPriority(), next.getPriority()) > 0) {
                next = task;
            }
        }
        return next;
    }

    /**
     * Posts one check at the smallest retry delay among waiting tasks that have a retry scheduled.
     * Example: delays of 5000 and 2000 post a check after 2000; if no task qualifies, nothing is
     * posted.
     */
    private void scheduleNextCheck() {
        long nextDelay = Long.MAX_VALUE;
        for (MovieDownloadTask task : allRequests) {
            if (task.isWaiting() && task.isRetryScheduled()) {
                nextDelay = Math.min(nextDelay, task.retryDelayMillis());
            }
        }
        if (nextDelay != Long.MAX_VALUE) {
            // A new token replaces the old one, so only this most recent check will act.
            pendingToken = new Object();
            handler.postDelayed(new ScheduledRefillRunnable(this, pendingToken), nextDelay);
        }
    }

    /**
     * Tasks that stop waiting drop out of allRequests here, so a later tryDownload for the same
     * key creates a new task.
     */
    final void refill() {
        // remove completed from all requests
        List<MovieDownloadTask> waiting = new ArrayList<>();
        for (MovieDownloadTask task : allRequests) {
            if (!task.isWaiting()) {
                continue;
            }
            waiting.add(task);
        }
        allRequests = waiting;

        // activate requests
        while (activeRequests.size() < maxConcurrent) {
            MovieDownloadTask next = pickNext();
            if (next == null) {
                break;
            }
            // A picked task that does not start is skipped; the loop relies on pickNext not
            // returning it again.
            if (!next.tryStart()) {
                continue;
            }

            // activate this request
            activeRequests.add(next);
        }

        // if activeRequests is empty here, it means the queue has no currently executable request.
        // if we have some retry scheduled requests, schedule to check them again
        if (activeRequests.isEmpty()) {
            scheduleNextCheck();
        }
    }

    /**
     * Posted so the active list is changed on the handler's thread; the freed slot is filled right
     * away.
     */
    final void removeActive(final MovieDownloadTask task) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                activeRequests.remove(task);
                refill();
            }
        });
    }

    /**
     * Clears the token before refilling, so a delayed check still pending on the handler returns
     * without acting.
     */
    final void scheduleRefresh() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                pendingToken = null;
                refill();
            }
        });
    }
}

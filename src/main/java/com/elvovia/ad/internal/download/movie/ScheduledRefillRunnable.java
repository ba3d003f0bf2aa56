/*
 * Delayed check posted by scheduleNextCheck that runs the same promote, retry and refill steps as
 * RefillRunnable, but only if its token is still the latest. Clearing pendingToken right after the
 * check means a refill that again finds nothing runnable can schedule a fresh check.
 */
package com.elvovia.ad.internal.download.movie;

import com.elvovia.ad.internal.download.DownloadRequesterPriority;
import com.elvovia.ad.internal.download.handle.DownloadHandle;

final class ScheduledRefillRunnable implements Runnable {

    final MovieResourceCacheDownloadManager manager;
    /**
     * Identity with manager.pendingToken is what makes this check the current one.
     */
    final Object token;

    @Override
    public void run() {
        // Example: two checks are posted, and the second call to scheduleNextCheck replaced
        // pendingToken; when the first one fires its token differs, so it returns, and only the
        // second acts.
        if (!token.equals(manager.pendingToken)) {
            return;
        }
        manager.pendingToken = null;

        // cancel active non-playing downloads when a playing request can start.
        boolean promoted = false;
        // Promotion is needed only if a PLAYING task is waiting and can start.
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
                        // A task not in DOWNLOADING is skipped; for the rest, the handle is read
                        // under the lock and cancelled after it is released.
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
            // Each FAILED task goes back to QUEUED with its retryCount raised, before refill looks
            // for tasks to start.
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

    ScheduledRefillRunnable(MovieResourceCacheDownloadManager manager, Object token) {
        this.manager = manager;
        this.token = token;
    }
}

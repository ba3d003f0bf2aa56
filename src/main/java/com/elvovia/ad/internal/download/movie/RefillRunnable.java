/*
 * The steps run in a fixed order: the token is cleared first, so any delayed check waiting on the
 * handler becomes a no-op. Cancelling non-playing downloads and marking failed tasks queued both
 * come before refill, so the refill sees the freed slots and the retried tasks.
 */
package com.elvovia.ad.internal.download.movie;

import com.elvovia.ad.internal.download.DownloadRequesterPriority;
import com.elvovia.ad.internal.download.handle.DownloadHandle;

// cancels lower priority downloads, re-queues failed ones and refills the active requests.
public final class RefillRunnable implements Runnable {

    final MovieResourceCacheDownloadManager manager;

    @Override
    public void run() {
        // Cleared even when nothing ends up changing.
        manager.pendingToken = null;

        // cancel active non-playing downloads when a playing request can start.
        boolean promoted = false;
        // Promotion is needed only if some PLAYING task is still waiting and able to start.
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
                        // Only tasks in DOWNLOADING have a handle worth cancelling; the handle is
                        // read under the lock and cancelled outside it. The task is not removed
                        // from activeRequests here.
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
            // Every FAILED task is requeued here and its retryCount raised, whether or not its
            // retry delay has passed.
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

    public RefillRunnable(MovieResourceCacheDownloadManager manager) {
        this.manager = manager;
    }
}

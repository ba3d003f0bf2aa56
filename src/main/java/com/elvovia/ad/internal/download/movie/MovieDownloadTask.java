package com.elvovia.ad.internal.download.movie;

import com.elvovia.ad.internal.ErrorInfo;
import com.elvovia.ad.internal.ad.ResourceKey;
import com.elvovia.ad.internal.download.DownloadRequesterPriority;
import com.elvovia.ad.internal.download.config.DownloadConfig;
import com.elvovia.ad.internal.download.handle.DownloadHandle;
import com.elvovia.ad.internal.resource.ResourceDownloader;
import com.elvovia.ad.internal.resource.ResourceStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * The download of one movie into the file cache, shared by every requester of it. A prefetch stops
 * at the budget and waits SUSPENDED until a requester accepts more.
 */
final class MovieDownloadTask implements ResourceDownloader.Listener {

    enum State {
        QUEUED,
        DOWNLOADING,
        SUSPENDED,
        FAILED,
        FINISHED
    }

    /**
     * Guards state, callbacks and the counters; requester callbacks run only after it is released.
     */
    final Object lock = new Object();
    final ResourceKey key;
    private final ResourceStatus status;
    private final DownloadConfig config;
    private final MovieResourceCacheDownloadManager manager;
    private final int budgetBytes;

    /**
     * A new task starts QUEUED; after it leaves, only resume and onStop queue it again.
     */
    State state = State.QUEUED;
    DownloadHandle handle;
    List<MovieRequestCallback> callbacks = new ArrayList<>();
    // Set once a requester wants the whole movie rather than a prefetch.
    boolean wholeMovieRequested;
    /**
     * Bytes in the cache file so far, and the offset the next download resumes from.
     */
    int downloadedBytes;
    int retryCount;

    MovieDownloadTask(ResourceKey key, ResourceStatus status, int downloadedBytes, DownloadConfig config,
                      MovieResourceCacheDownloadManager manager, int budgetBytes) {
        this.key = key;
        this.status = status;
        this.downloadedBytes = downloadedBytes;
        this.config = config;
        this.manager = manager;
        this.budgetBytes = budgetBytes;
    }

    /**
     * Queues a suspended task again; the manager's next refill starts it.
     */
    void resume() {
        synchronized (lock) {
            if (state != State.SUSPENDED) {
                return;
            }
            state = State.QUEUED;
        }
        manager.scheduleRefresh();
    }

    boolean canStart() {
        synchronized (lock) {
            return state == State.QUEUED;
        }
    }

    /**
     * Starts the download when a requester still wants bytes; otherwise the task waits SUSPENDED,
     * so pickNext does not return it again.
     */
    boolean tryStart() {
        synchronized (lock) {
            if (!wantsMore()) {
                state = State.SUSPENDED;
                return false;
            }
            state = State.DOWNLOADING;
            // The downloader reports on other threads, which take lock and so wait until this
            // returns.
            handle = manager.downloader.download(status, downloadedBytes, config, this);
            return true;
        }
    }

    /**
     * False once the movie is whole or no requester is left to wait for it.
     */
    boolean isWaiting() {
        synchronized (lock) {
            if (state == State.DOWNLOADING) {
                return true;
            }
            return state != State.FINISHED && hasActiveCallback();
        }
    }

    boolean isRetryScheduled() {
        synchronized (lock) {
            return state == State.FAILED;
        }
    }

    long retryDelayMillis() {
        // Doubles per retry, capped at 32 times: with 2000 ms the waits are 2000, 4000, and so on,
        // up to 64000 ms from retryCount 5 on.
        return config.movieRetryDelayMillis << Math.min(retryCount, 5);
    }

    DownloadRequesterPriority getPriority() {
        // Inactive requesters do not count; with none active the priority stays DEFAULT.
        DownloadRequesterPriority priority = DownloadRequesterPriority.DEFAULT;
        synchronized (lock) {
            for (MovieRequestCallback callback : callbacks) {
                if (callback.isActive() && DownloadRequesterPriority.compare(callback.getPriority(), priority) > 0) {
                    priority = callback.getPriority();
                }
            }
        }
        return priority;
    }

    private boolean hasActiveCallback() {
        for (MovieRequestCallback callback : callbacks) {
            if (callback.isActive()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called under lock. A prefetch ends at the budget unless a requester wants the whole movie or
     * plays it; each requester also says whether it has space for more.
     */
    private boolean wantsMore() {
        for (MovieRequestCallback callback : callbacks) {
            // A requester without space is passed over, so it cannot stop a download another
            // requester still wants.
            if (!callback.isActive() || !callback.hasSpaceFor(downloadedBytes)) {
                continue;
            }
            // With a budget of 500000 bytes and 500000 in, only a whole-movie request or a PLAYING
            // requester keeps it going.
            if (wholeMovieRequested || downloadedBytes < budgetBytes
                    || callback.getPriority() == DownloadRequesterPriority.PLAYING) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onData(byte[] data, int offset, int length, int position) {
        List<MovieRequestCallback> targets;
        boolean more;
        synchronized (lock) {
            // position + length is the end of these bytes, so a later download resumes right after
            // them.
            downloadedBytes = position + length;
            targets = callbacks;
            more = wantsMore();
        }
        for (MovieRequestCallback callback : targets) {
            callback.onData(data, offset, length, position);
        }
        // False ends the download after these bytes; the downloader then reports onStop, or
        // onComplete if they were the last.
        return more;
    }

    /**
     * Runs on the downloader's writer thread, after the marker file was created.
     */
    @Override
    public void onComplete() {
        List<MovieRequestCallback> targets;
        synchronized (lock) {
            state = State.FINISHED;
            targets = callbacks;
        }
        for (MovieRequestCallback callback : targets) {
            callback.onFinished();
        }
        // The manager forgets the task only after every requester was told.
        manager.removeActive(this);
    }

    @Override
    public void onError(ErrorInfo error) {
        List<MovieRequestCallback> targets;
        synchronized (lock) {
            // downloadedBytes keeps its value, so a retry started by tryStart resumes from it.
            state = State.FAILED;
            targets = callbacks;
        }
        DownloadError downloadError = new DownloadError(error);
        for (MovieRequestCallback callback : targets) {
            callback.onError(downloadError);
        }
        manager.removeActive(this);
    }

    @Override
    public void onStop() {
        synchronized (lock) {
            // Cancelled for a higher priority, it queues again; stopped at the budget, it waits.
            state = wantsMore() ? State.QUEUED : State.SUSPENDED;
        }
        manager.removeActive(this);
    }
}

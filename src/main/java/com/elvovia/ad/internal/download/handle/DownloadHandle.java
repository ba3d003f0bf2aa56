package com.elvovia.ad.internal.download.handle;

/**
 * Cancels a download in progress; the download stops before its next bytes.
 */
public final class DownloadHandle {
    /**
     * Volatile because cancel runs on another thread than the download loop that polls it.
     */
    private volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}

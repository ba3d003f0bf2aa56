/*
 * Per-requester hooks stored on a movie download task. tryDownload uses isActive to keep or drop a
 * callback, wantsWholeMovie to mark the task, and hasSpaceFor to decide whether a suspended task
 * resumes.
 */
package com.elvovia.ad.internal.download.movie;

import com.elvovia.ad.internal.download.DownloadRequesterPriority;

interface MovieRequestCallback {
    void onFinished();
    void onError(DownloadError error);
    void onData(byte[] data, int offset, int length, int readPos);
    boolean hasSpaceFor(int bytes);
    boolean isActive();
    boolean wantsWholeMovie();
    DownloadRequesterPriority getPriority();
}

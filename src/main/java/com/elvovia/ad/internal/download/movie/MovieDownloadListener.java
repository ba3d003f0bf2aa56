/*
 * Receives movie download events for one player; WeakListenerRequest forwards events to it and
 * asks isActive before letting a suspended download resume.
 */
package com.elvovia.ad.internal.download.movie;

public interface MovieDownloadListener {
    void onFinished();
    void onError(DownloadError error);
    void onData(byte[] data, int offset, int length, int readPos);
    boolean isActive();
}

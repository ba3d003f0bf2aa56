package com.elvovia.ad.media.extractor;

import android.media.MediaFormat;

import com.elvovia.ad.internal.ErrorInfo;

public interface Extractor {

    void start();

    void seekTo(long timeUs, Runnable onDone);

    void release();

    interface ExtractorListener {
        /**
         * Called once, when the header has first been parsed; audioFormat is null for a file with
         * no sound track.
         */
        void onTracksAvailable(final int durationMs, MediaFormat videoFormat,
                               MediaFormat audioFormat);

        void onError(ErrorInfo errorInfo);

        /**
         * Called from a non-main thread.
         */
        void onVideoSampleAvailable();

        /**
         * Called from a non-main thread.
         */
        void onAudioSampleAvailable();
    }

    /**
     * Returns null when no sample is queued.
     */
    AudioChunk dequeueVideoSample();

    /**
     * Returns null when no sample is queued.
     */
    AudioChunk dequeueAudioSample();

    /**
     * Returns the time a seek to requestedTimeUs would actually start from.
     */
    long adjustSeekTime(long requestedTimeUs);
}

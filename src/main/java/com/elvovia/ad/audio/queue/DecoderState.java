package com.elvovia.ad.audio.queue;

import android.media.MediaCodec;

import java.util.ArrayDeque;

/**
 * The video decoder's data, touched on its thread only. Times are presentation times in
 * microseconds.
 */
public final class DecoderState {
    MediaCodec codec;
    FrameQueue frames;
    // Dequeued outputs waiting for their time, oldest first.
    final ArrayDeque<PendingOutput> pendingOutputs = new ArrayDeque<>();
    Runnable pendingSeek;
    Runnable drainCallback;
    boolean inputEos;
    long seekTargetUs;
    long position;
    long lastOutputTimeUs;
    long baseTimeUs;
    long queuedTimeUs;

    DecoderState(long windowUs) {
        this.frames = new FrameQueue(windowUs);
    }

    /**
     * An output buffer index from the codec with its BufferInfo, kept until the buffer's time
     * comes.
     */
    static final class PendingOutput {
        final int index;
        final MediaCodec.BufferInfo info;

        PendingOutput(int index, MediaCodec.BufferInfo info) {
            this.index = index;
            this.info = info;
        }
    }
}

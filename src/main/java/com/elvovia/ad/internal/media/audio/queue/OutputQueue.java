/*
 * Holds state for ordering decoded output: the codec, a PresentationClock started at the
 * constructor's time, and a priority queue of dequeued output buffers by presentation time, plus
 * position, offset and pending release or flush hooks.
 */
package com.elvovia.ad.internal.media.audio.queue;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.os.Build;

import java.util.PriorityQueue;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public final class OutputQueue {
    MediaCodec codec;
    public PresentationClock clock;
    boolean started;

    final PriorityQueue<PendingOutput> pending = new PriorityQueue<>();
    long baseUs = 0;
    long offsetUs = 0;
    long writtenUs;
    long seekUs;
    Runnable pendingRelease;
    Runnable pendingFlush;

    public long positionUs;

    OutputQueue(long clockUs) {
        this.clock = new PresentationClock(clockUs);
    }

    /**
     * Pairs a codec output index with its BufferInfo; compareTo puts earlier presentation times
     * first, so the head of pending is the earliest.
     */
    static final class PendingOutput implements Comparable<PendingOutput> {
        final int index;
        final MediaCodec.BufferInfo info;

        PendingOutput(int index, MediaCodec.BufferInfo info) {
            this.index = index;
            this.info = info;
        }

        @Override
        public final int compareTo(PendingOutput o) {
            return (int) (info.presentationTimeUs - o.info.presentationTimeUs);
        }
    }
}

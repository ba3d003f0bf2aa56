package com.elvovia.ad.audio.codec;

import android.media.AudioTrack;
import android.media.MediaCodec;

import com.elvovia.ad.media.extractor.AudioChunk;

import java.util.ArrayDeque;

/**
 * The audio player's data, touched on its thread only. queue holds the samples taken from the
 * extractor and not yet given to the codec.
 */
public final class CodecState {
    final long queueUs;
    MediaCodec codec;
    AudioTrack audioTrack;
    final ArrayDeque<AudioChunk> queue = new ArrayDeque<>();
    boolean endOfStream;
    // The end-of-stream sample went into the codec, and no flush has dropped it since.
    boolean endQueued;
    Runnable pendingFlush;
    Runnable pendingDrain;
    long drainTargetUs;

    CodecState(long queueUs) {
        this.queueUs = queueUs;
    }

    /**
     * Full when the queued samples span more than queueUs; an empty queue is never full.
     */
    boolean isFull() {
        // Measured from the oldest to the newest sample; with queueUs 1,000,000, samples at 0 and
        // 1,000,000 are not full, samples at 0 and 1,000,001 are.
        return !queue.isEmpty() && queue.peekLast().timeUs - queue.peekFirst().timeUs > queueUs;
    }
}

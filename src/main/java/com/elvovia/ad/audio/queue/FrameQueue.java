/*
 * Buffers samples for the decoder in two deques. pendingInputs holds samples waiting for the
 * codec, and pollPending moves each one it returns into submittedSamples. discardBefore drops
 * submitted samples older than the latest sent key frame once output has passed that frame, while
 * isFull caps pending input by time span.
 */
package com.elvovia.ad.audio.queue;

import com.elvovia.ad.media.extractor.AudioChunk;

import java.util.ArrayDeque;

public final class FrameQueue {
    final long windowUs;
    ArrayDeque<AudioChunk> pendingInputs = new ArrayDeque<AudioChunk>();
    ArrayDeque<AudioChunk> submittedSamples = new ArrayDeque<AudioChunk>();
    public long trimmedToUs;
    /**
     * Timestamp of the most recent key frame that pollPending handed out.
     */
    private long keyFrameTimeUs;

    FrameQueue(long windowUs) {
        this.windowUs = windowUs;
        trimmedToUs = 0;
        keyFrameTimeUs = 0;
    }

    final AudioChunk pollPending() {
        AudioChunk sample = pendingInputs.pollFirst();
        if (sample == null) {
            return null;
        }
        if (sample.isKeyFrame()) {
            keyFrameTimeUs = sample.timeUs;
        }
        submittedSamples.addLast(sample);
        return sample;
    }

    final void discardBefore(long timeUs) {
        // With both fields starting at 0, nothing is trimmed until a key frame later than 0 has
        // been sent. Example: key frame at 2,000,000 and output at 2,033,000 drops submitted
        // samples earlier than 2,000,000. A repeat call for that same key frame then returns
        // early.
        if (keyFrameTimeUs == trimmedToUs || keyFrameTimeUs > timeUs) {
            return;
        }
        while (!submittedSamples.isEmpty()) {
            if (submittedSamples.peekFirst().timeUs >= keyFrameTimeUs) {
                break;
            }
            submittedSamples.pollFirst();
        }
        trimmedToUs = keyFrameTimeUs;
    }

    final void enqueue(AudioChunk data) {
        pendingInputs.addLast(data);
    }

    final boolean hasPending() {
        return !pendingInputs.isEmpty();
    }

    final boolean isFull() {
        // The span must strictly exceed windowUs. With windowUs 500,000 and the first sample at 0,
        // a last sample at 500,000 is not full, but 533,000 is.
        return !pendingInputs.isEmpty()
               && (pendingInputs.peekLast().timeUs - pendingInputs.peekFirst().timeUs > windowUs);
    }
}

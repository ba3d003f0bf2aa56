package com.elvovia.ad.audio.queue;

import com.elvovia.ad.internal.dispatch.Callback;

// Flushes the codec, but does not drop the cached samples.
public final class FlushCallback implements Callback<DecoderState> {
    final VideoDecoder decoder;
    final Runnable callback;

    public FlushCallback(VideoDecoder decoder, Runnable callback) {
        this.decoder = decoder;
        this.callback = callback;
    }

    @Override
    public final void onResult(DecoderState state) {
        // Without a codec nothing is flushed, but callback still runs.
        if (state.codec != null) {
            state.codec.flush();
            state.pendingOutputs.clear();
            FrameQueue frames = state.frames;
            // Move submitted samples back to the front of the pending queue, keeping their order.
            while (!frames.submittedSamples.isEmpty()) {
                // After the flush the codec holds none of these samples, so they must be queued
                // again, oldest first.
                frames.pendingInputs.addFirst(frames.submittedSamples.pollLast());
            }
        }
        callback.run();
    }
}

/*
 * Stores callback as the state's drain callback and pulls samples from the extractor. It runs the
 * callback at once if the queue is full or input has ended; otherwise DrainCallback runs it later.
 */
package com.elvovia.ad.audio.queue;

import com.elvovia.ad.internal.dispatch.Callback;

public final class PendingDrainCallback implements Callback<DecoderState> {
    final VideoDecoder decoder;
    final Runnable callback;

    public PendingDrainCallback(VideoDecoder decoder, Runnable callback) {
        this.decoder = decoder;
        this.callback = callback;
    }

    @Override
    public final void onResult(DecoderState state) {
        state.drainCallback = callback;
        decoder.feedSamples(state);
        if (!state.inputEos && !state.frames.isFull()) {
            return;
        }
        // Cleared after running so it fires only once.
        state.drainCallback.run();
        state.drainCallback = null;
    }
}

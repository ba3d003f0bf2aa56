/*
 * Pushes pending samples into the codec's free input buffers without blocking, then always runs
 * callback.
 */
package com.elvovia.ad.audio.queue;

import com.elvovia.ad.internal.dispatch.Callback;

public final class DrainInputCallback implements Callback<DecoderState> {
    final VideoDecoder decoder;
    final Runnable callback;

    public DrainInputCallback(VideoDecoder decoder, Runnable callback) {
        this.decoder = decoder;
        this.callback = callback;
    }

    @Override
    public final void onResult(DecoderState state) {
        while (state.frames.hasPending()) {
            // A timeout of 0 returns at once; any negative index means no free buffer, and the
            // remaining samples stay pending.
            int inputIndex = state.codec.dequeueInputBuffer(0);
            if (inputIndex < 0) {
                break;
            }
            VideoDecoder.queueInput(state, inputIndex);
        }
        callback.run();
    }
}

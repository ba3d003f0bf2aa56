/*
 * Fills input for the codec held in DecoderState, and does nothing while no codec exists. A
 * pending seek takes priority. A stored drainCallback waits until the sample queue is full or
 * input has ended. Otherwise it feeds samples into the codec's input buffers.
 */
package com.elvovia.ad.audio.queue;

import com.elvovia.ad.internal.dispatch.Callback;

// queue input in order to make the next output available
public final class DrainCallback implements Callback<DecoderState> {
    final VideoDecoder decoder;

    public DrainCallback(VideoDecoder decoder) {
        this.decoder = decoder;
    }

    @Override
    public final void onResult(DecoderState state) {
        if (state.codec != null) {
            // Resumes a seek that decodeToSeekTarget gave up on after its output polls timed out.
            if (state.pendingSeek != null) {
                VideoDecoder.decodeToSeekTarget(decoder, state);
                return;
            }

            if (state.drainCallback != null) {
                decoder.feedSamples(state);
                if (!state.inputEos && !state.frames.isFull()) {
                    return;
                }
                // The drain callback runs once and is then cleared, so a later pass fills the
                // codec instead.
                state.drainCallback.run();
                state.drainCallback = null;
            } else {
                decoder.fillInputBuffers(state);
            }
        }
    }
}

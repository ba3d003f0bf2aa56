/*
 * Stops and releases the codec if one exists, then always runs onStopped.
 */
package com.elvovia.ad.audio.queue;

import com.elvovia.ad.internal.dispatch.Callback;

public final class StopCallback implements Callback<DecoderState> {
    final VideoDecoder decoder;
    final Runnable onStopped;

    @Override
    public final void onResult(DecoderState state) {
        if (state.codec != null) {
            state.codec.stop();
            state.codec.release();
            // Nulling the codec makes the codec null checks in DrainCallback treat the decoder as
            // stopped.
            state.codec = null;
        }
        onStopped.run();
    }

    public StopCallback(VideoDecoder decoder, Runnable onStopped) {
        this.decoder = decoder;
        this.onStopped = onStopped;
    }
}

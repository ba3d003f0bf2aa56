/*
 * Starts a seek: it records the target and completion callback in the shared state, then decodes
 * toward the target.
 */
package com.elvovia.ad.audio.queue;

import com.elvovia.ad.internal.dispatch.Callback;

public final class SeekCallback implements Callback<DecoderState> {
    final VideoDecoder decoder;
    final long seekTargetUs;
    final Runnable callback;

    public SeekCallback(VideoDecoder decoder, long seekTargetUs, Runnable callback) {
        this.decoder = decoder;
        this.seekTargetUs = seekTargetUs;
        this.callback = callback;
    }

    @Override
    public final void onResult(DecoderState state) {
        // Both fields must be set first, because decodeToSeekTarget reads them and may run the
        // callback immediately.
        state.seekTargetUs = seekTargetUs;
        state.pendingSeek = callback;
        VideoDecoder.decodeToSeekTarget(decoder, state);
    }
}

package com.elvovia.ad.audio.queue;

import com.elvovia.ad.internal.dispatch.Callback;

public final class ResetCallback implements Callback<DecoderState> {
    final VideoDecoder decoder;
    final Runnable callback;

    public ResetCallback(VideoDecoder decoder, Runnable callback) {
        this.decoder = decoder;
        this.callback = callback;
    }

    @Override
    public final void onResult(DecoderState state) {
        // callback runs even when there is no codec.
        if (state.codec != null) {
            state.codec.flush();
            state.pendingOutputs.clear();
            FrameQueue frames = state.frames;
            // Unlike FlushCallback, this drops every cached sample; the new queue keeps the same
            // window, and input has not ended for it.
            state.frames = new FrameQueue(frames.windowUs);
            state.inputEos = false;
        }
        callback.run();
    }
}

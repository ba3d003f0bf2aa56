/*
 * Refills the sample queue from the source and defers the caller's Runnable until the queue is
 * full; with no codec, the Runnable runs at once.
 */
package com.elvovia.ad.audio.codec;

import com.elvovia.ad.internal.dispatch.Callback;

public final class FlushCallback implements Callback<CodecState> {
    final MediaCodecAudioPlayer player;
    final Runnable onDone;

    public FlushCallback(MediaCodecAudioPlayer player, Runnable onDone) {
        this.player = player;
        this.onDone = onDone;
    }

    @Override
    public final void onResult(CodecState ctx) {
        if (ctx.codec == null) {
            onDone.run();
            return;
        }
        // Stored on the shared state so that a later ResumeCallback pass can run it if this refill
        // leaves the queue short.
        ctx.pendingFlush = onDone;
        player.fillQueue(ctx);
        if (ctx.pendingFlush != null && ctx.isFull()) {
            Runnable pendingFlush = ctx.pendingFlush;
            // Cleared before running, so the Runnable fires only once.
            ctx.pendingFlush = null;
            pendingFlush.run();
        }
    }
}

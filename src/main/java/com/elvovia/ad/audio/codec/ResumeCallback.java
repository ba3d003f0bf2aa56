/*
 * Picks up work left on the shared state after a refill. A pending scheduled position keeps
 * skipping source chunks until one reaches drainTargetUs, then runs the pending drain Runnable
 * through fillAndRun. Otherwise it refills the queue and runs a pending flush once the queue is
 * full.
 */
package com.elvovia.ad.audio.codec;

import com.elvovia.ad.internal.dispatch.Callback;
import com.elvovia.ad.media.extractor.AudioChunk;

public final class ResumeCallback implements Callback<CodecState> {
    final MediaCodecAudioPlayer player;

    public ResumeCallback(MediaCodecAudioPlayer player) {
        this.player = player;
    }

    @Override
    public final void onResult(CodecState ctx) {
        if (ctx.pendingDrain != null) {
            // Drop chunks before the target time; the first one at or past it (or the end) is kept.
            while (true) {
                if (ctx.queue.isEmpty()) {
                    break;
                }
                AudioChunk chunk = ctx.queue.peekFirst();
                if (chunk.endOfStream || chunk.timeUs >= ctx.drainTargetUs) {
                    player.fillAndRun(ctx);
                    return;
                }
                ctx.queue.pollFirst();
            }
            while (true) {
                // Chunks pulled here before the target are discarded, not queued. A null from the
                // source leaves pendingDrain set, so a later pass resumes the skip.
                AudioChunk chunk = player.source.dequeueAudioSample();
                if (chunk == null) {
                    return;
                } else if (chunk.endOfStream || chunk.timeUs >= ctx.drainTargetUs) {
                    ctx.queue.addLast(chunk);
                    if (chunk.endOfStream) {
                        ctx.endOfStream = true;
                    }
                    player.fillAndRun(ctx);
                    return;
                }
            }
        }
        player.fillQueue(ctx);
        // A queue still short of full keeps pendingFlush for the next call.
        if (ctx.pendingFlush != null && ctx.isFull()) {
            Runnable pendingFlush = ctx.pendingFlush;
            ctx.pendingFlush = null;
            pendingFlush.run();
        }
    }
}

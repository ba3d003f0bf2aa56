/*
 * Moves playback to targetUs. It records the caller's Runnable and target on the shared state,
 * drops queued and source chunks earlier than the target, and on the first chunk at or past it (or
 * the end) refills the queue and runs the Runnable through fillAndRun. With no codec, the Runnable
 * runs at once.
 */
package com.elvovia.ad.audio.codec;

import com.elvovia.ad.internal.dispatch.Callback;
import com.elvovia.ad.media.extractor.AudioChunk;

public final class ScheduleCallback implements Callback<CodecState> {
    final MediaCodecAudioPlayer player;
    final Runnable onDone;
    final long targetUs;

    public ScheduleCallback(MediaCodecAudioPlayer player, Runnable onDone, long targetUs) {
        this.player = player;
        this.onDone = onDone;
        this.targetUs = targetUs;
    }

    @Override
    public final void onResult(CodecState ctx) {
        if (ctx.codec == null) {
            onDone.run();
            return;
        }
        ctx.pendingDrain = onDone;
        ctx.drainTargetUs = targetUs;
        // A null onDone leaves only the target recorded.
        if (ctx.pendingDrain == null) {
            return;
        }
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
            AudioChunk chunk = player.source.dequeueAudioSample();
            // The source has nothing yet; pendingDrain stays set so ResumeCallback can finish the
            // skip.
            if (chunk == null) {
                return;
            }
            // With a target of 5000, source chunks at 1000 and 3000 are discarded and one at 5000
            // is queued.
            if (chunk.endOfStream || chunk.timeUs >= ctx.drainTargetUs) {
                ctx.queue.addLast(chunk);
                if (chunk.endOfStream) {
                    ctx.endOfStream = true;
                }
                player.fillAndRun(ctx);
                return;
            }
        }
    }
}

/*
 * Tears down playback on request: it frees the audio track, stops and releases the codec if one
 * exists, and then runs the caller's Runnable.
 */
package com.elvovia.ad.audio.codec;

import com.elvovia.ad.internal.dispatch.Callback;

public final class ReleaseCallback implements Callback<CodecState> {
    final MediaCodecAudioPlayer player;
    final Runnable onDone;

    public ReleaseCallback(MediaCodecAudioPlayer player, Runnable onDone) {
        this.player = player;
        this.onDone = onDone;
    }

    @Override
    public final void onResult(CodecState ctx) {
        MediaCodecAudioPlayer.releaseAudioTrack(ctx);
        if (ctx.codec != null) {
            ctx.codec.stop();
            ctx.codec.release();
            // With codec null, later callbacks take their no-codec paths and return or finish at
            // once.
            ctx.codec = null;
        }
        onDone.run();
    }
}

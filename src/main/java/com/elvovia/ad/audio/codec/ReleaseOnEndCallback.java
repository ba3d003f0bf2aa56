/*
 * Ends playback when the drain loop reaches the end: it frees the track and the codec, and runs no
 * completion Runnable.
 */
package com.elvovia.ad.audio.codec;

import com.elvovia.ad.internal.dispatch.Callback;

final class ReleaseOnEndCallback implements Callback<CodecState> {
    final DrainCallback drain;

    ReleaseOnEndCallback(DrainCallback drain) {
        this.drain = drain;
    }

    @Override
    public final void onResult(CodecState ctx) {
        MediaCodecAudioPlayer.releaseAudioTrack(ctx);
        // The null check lets this run even after the codec is already gone.
        if (ctx.codec != null) {
            ctx.codec.stop();
            ctx.codec.release();
            ctx.codec = null;
        }
    }
}

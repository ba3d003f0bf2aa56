/*
 * Creates, configures and starts the video MediaCodec held in the shared DecoderState, then runs
 * onConfigured. The codec type comes from the format's MIME string, and output goes to the given
 * surface. If creation or configuration fails, it reports one PlayerError through callback and
 * returns without running onConfigured.
 */
package com.elvovia.ad.audio.queue;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.dispatch.Callback;
import com.elvovia.ad.internal.error.PlayerError;

import java.io.IOException;

public final class DecoderConfigCallback implements Callback<DecoderState> {
    final VideoDecoder decoder;
    final MediaFormat format;
    final Callback<PlayerError> callback;
    final Surface surface;
    final Runnable onConfigured;

    public DecoderConfigCallback(VideoDecoder decoder, MediaFormat format,
                                 Callback<PlayerError> callback, Surface surface,
                                 Runnable onConfigured) {
        this.decoder = decoder;
        this.format = format;
        this.callback = callback;
        this.surface = surface;
        this.onConfigured = onConfigured;
    }

    @Override
    public final void onResult(DecoderState state) {
        try {
            // If creation throws, state.codec is never assigned and keeps its previous value.
            state.codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
        } catch (IOException e) {
            callback.onResult(new PlayerError(ErrorCode.VIDEO_PLAYER_ERROR_MEDIA_CODEC_CREATE_FAILED, "MediaCodec.createDecoderByType() failed for video", e));
            return;
        }

        try {
            // A null crypto object and flags 0 configure a plain decoder, not an encoder;
            // configure must succeed before start is allowed.
            state.codec.configure(format, surface, null, 0);
            state.codec.start();
        } catch (Exception e) {
            callback.onResult(new PlayerError(ErrorCode.VIDEO_PLAYER_ERROR_MEDIA_CODEC_CONFIGURE_FAILED, "Cannot configure VideoDecoder " + surface, e));
            return;
        }

        // Reached only when create, configure and start all succeeded.
        onConfigured.run();
    }
}

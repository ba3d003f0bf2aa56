package com.elvovia.ad.audio.codec;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.dispatch.Callback;
import com.elvovia.ad.internal.error.PlayerError;

import java.io.IOException;

// The audio counterpart of the video decoder's DecoderConfigCallback.
public final class DecoderConfigCallback implements Callback<CodecState> {
    final MediaFormat format;
    final Callback<PlayerError> callback;

    public DecoderConfigCallback(MediaFormat format, Callback<PlayerError> callback) {
        this.format = format;
        this.callback = callback;
    }

    /**
     * Creates the decoder for the audio track's format, configures it without a surface and starts
     * it; a failure goes to callback.
     */
    @Override
    public final void onResult(CodecState ctx) {
        try {
            // The decoder is chosen by the track's MIME type; on IOException, ctx.codec is left as
            // it was.
            ctx.codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
        } catch (IOException e) {
            callback.onResult(new PlayerError(ErrorCode.AUDIO_PLAYER_ERROR_MEDIA_CODEC_CREATE_FAILED, "MediaCodec.createDecoderByType() failed for audio", e));
            return;
        }
        try {
            // No surface, no crypto and flags 0 configure a decoder whose output is not rendered
            // to a view.
            ctx.codec.configure(format, null, null, 0);
            ctx.codec.start();
        } catch (Exception e) {
            callback.onResult(new PlayerError(ErrorCode.AUDIO_PLAYER_ERROR_MEDIA_CODEC_CONFIGURE_FAILED, "Cannot configure the audio decoder", e));
        }
    }
}

/*
 * Starts decoding when a codec exists and no track is playing: it feeds input, then drains with
 * hadTrack false so the first pass may build a track.
 */
package com.elvovia.ad.audio.codec;

import com.elvovia.ad.internal.dispatch.Callback;

public final class StartCallback implements Callback<CodecState> {
    final MediaCodecAudioPlayer player;

    public StartCallback(MediaCodecAudioPlayer player) {
        this.player = player;
    }

    @Override
    public final void onResult(CodecState ctx) {
        if (ctx.codec != null && ctx.audioTrack == null) {
            player.feedCodecInput(new DrainCallback(player, false));
        }
    }
}

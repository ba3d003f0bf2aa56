/*
 * Continues the drain loop: after one drain pass ends, it feeds codec input again and chains a new
 * DrainCallback carrying the combined track flag.
 */
package com.elvovia.ad.audio.codec;

import com.elvovia.ad.internal.dispatch.Callback;

final class DrainRetryCallback implements Callback<CodecState> {
    final DrainCallback drain;
    final boolean trackCreated;

    DrainRetryCallback(DrainCallback drain, boolean trackCreated) {
        this.drain = drain;
        this.trackCreated = trackCreated;
    }

    @Override
    public final void onResult(CodecState ctx) {
        // The OR keeps hadTrack set once any earlier pass created a track.
        drain.player.feedCodecInput(new DrainCallback(drain.player, drain.hadTrack | trackCreated));
    }
}

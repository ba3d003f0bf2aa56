package com.elvovia.ad.media.extractor;

import android.media.MediaCodec;

/**
 * One sample of either track: size bytes of data from offset, its time, its MediaCodec buffer flags,
 * and whether it is the track's last sample.
 */
public final class AudioChunk {
    /**
     * data is held as passed, not copied; offset and size pick the sample out of it.
     */
    public final byte[] data;
    public final int offset;
    public final int size;
    public final long timeUs;
    public final int flags;
    public final boolean endOfStream;

    public AudioChunk(byte[] data, int offset, int size, long timeUs, int flags, boolean endOfStream) {
        this.data = data;
        this.offset = offset;
        this.size = size;
        this.timeUs = timeUs;
        this.flags = flags;
        this.endOfStream = endOfStream;
    }

    /**
     * True when MediaCodec's key-frame bit is set in flags; other bits are ignored.
     */
    public boolean isKeyFrame() {
        return (flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
    }
}

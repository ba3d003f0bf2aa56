package com.elvovia.ad.media.extractor;

import java.nio.ByteBuffer;

// The audio track's sample rate, channel count and decoder-specific info (AudioSpecificConfig).
final class AudioFormat {
    final int sampleRate;
    final int channelCount;
    /**
     * Held as passed, so its position is shared with whoever built it.
     */
    final ByteBuffer decoderSpecificInfo;

    AudioFormat(int sampleRate, int channelCount, ByteBuffer decoderSpecificInfo) {
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.decoderSpecificInfo = decoderSpecificInfo;
    }
}

package com.elvovia.ad.media.extractor;

import java.nio.ByteBuffer;

// The video track's picture size, its SPS and PPS with start codes, and its profile and level.
final class VideoFormat {
    final int width;
    final int height;
    /**
     * sps and pps are held as passed, with their start codes included.
     */
    final ByteBuffer sps;
    final ByteBuffer pps;
    final int profile;
    final int level;

    VideoFormat(int width, int height, ByteBuffer sps, ByteBuffer pps, int profile, int level) {
        this.width = width;
        this.height = height;
        this.sps = sps;
        this.pps = pps;
        this.profile = profile;
        this.level = level;
    }
}

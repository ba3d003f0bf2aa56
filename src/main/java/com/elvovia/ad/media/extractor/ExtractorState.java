package com.elvovia.ad.media.extractor;

import com.elvovia.ad.internal.util.ChunkBuffer;

import java.util.ArrayDeque;

/**
 * The extractor's data. The sample queues are shared with the decoders' threads under their locks;
 * the rest is touched on the extractor's thread, but sampleReader is also refilled from the
 * decoders'.
 */
final class ExtractorState {
    Mp4Demuxer demuxer;
    ChunkBuffer chunks;
    /**
     * Volatile so the decoders' threads that call refill see the reader set on the extractor's
     * thread.
     */
    volatile CodecWrapper sampleReader;
    boolean tracksReady;
    boolean hasAudio;

    final Object videoLock = new Object();
    final ArrayDeque<AudioChunk> videoChunks = new ArrayDeque<>();
    boolean videoEndReached;

    final Object audioLock = new Object();
    final ArrayDeque<AudioChunk> audioChunks = new ArrayDeque<>();
    boolean audioEndReached;
}

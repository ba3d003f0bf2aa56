/*
 * Parses an MP4 file that arrives in pieces and cuts its AVC video and AAC audio tracks into
 * timestamped samples. parse rescans the buffered bytes until the box tree is complete.
 * setupTracks then builds one SampleTable per track from the sample-table boxes and keeps the
 * codec configuration that getVideoFormat and getAudioFormat turn into MediaFormats. Each read
 * call walks its track from a saved sample index and stops at the first sample whose bytes have
 * not all arrived, so repeated calls resume where the last one ended. seekVideo and adjustSeekTime
 * map a time to the sync sample at or before it.
 */
package com.elvovia.ad.media.extractor;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.elvovia.ad.internal.environment.AdEnvironment;
import com.elvovia.ad.internal.media.extractor.Mp4Boxes;
import com.elvovia.ad.internal.media.extractor.Mp4Boxes.AudioSampleEntry;
import com.elvovia.ad.internal.media.extractor.Mp4Boxes.AvcCBox;
import com.elvovia.ad.internal.media.extractor.Mp4Boxes.ChunkOffsetBox;
import com.elvovia.ad.internal.media.extractor.Mp4Boxes.ChunkOffsetListBox;
import com.elvovia.ad.internal.media.extractor.Mp4Boxes.ChunkSizeListBox;
import com.elvovia.ad.internal.media.extractor.Mp4Boxes.EsdsBox;
import com.elvovia.ad.internal.media.extractor.Mp4Boxes.HdlrBox;
import com.elvovia.ad.internal.media.extractor.Mp4Boxes.MdhdBox;
import com.elvovia.ad.internal.media.extractor.Mp4Boxes.MdiaBox;
import com.elvovia.ad.internal.media.extractor.Mp4Boxes.MinfBox;
import com.elvovia.ad.internal.media.extractor.Mp4Boxes.MovieHeaderBox;
import com.elvovia.ad.internal.media.extractor.Mp4Boxes.StblBox;
import com.elvovia.ad.internal.media.extractor.Mp4Boxes.StscBox;
import com.elvovia.ad.internal.media.extractor.Mp4Boxes.StsdBox;
import com.elvovia.ad.internal.media.extractor.Mp4Boxes.StssBox;
import com.elvovia.ad.internal.media.extractor.Mp4Boxes.StszBox;
import com.elvovia.ad.internal.media.extractor.Mp4Boxes.SttsBox;
import com.elvovia.ad.internal.media.extractor.Mp4Boxes.TrakBox;
import com.elvovia.ad.internal.media.extractor.Mp4Boxes.VisualSampleEntry;
import com.elvovia.ad.internal.util.ArraySearch;
import com.elvovia.ad.internal.util.ChunkBuffer;
import com.elvovia.ad.internal.util.Result;

class Mp4Demuxer {
    private static final String TAG = "com.elvovia.ad.a.k.a.f";
    private final AdEnvironment environment;

    /**
     * Kept between parse calls so that scanning resumes as more bytes arrive; it is cleared once
     * the tree is built.
     */
    private Mp4Boxes.BoxScanner parser;
    private Mp4Boxes.RootBox root;

    private int durationMs;
    private SampleTable videoSamples;
    private SampleTable audioSamples;
    VideoFormat videoFormat;
    AudioFormat audioFormat;
    /**
     * The next sample to return from each track. The read methods advance it and seekVideo moves
     * it.
     */
    private int videoSampleIndex = 0;
    private int audioSampleIndex = 0;
    private boolean parsed = false;
    /**
     * Indexed by 0-based sample index. syncSampleNumbers holds the 1-based sample numbers of the
     * sync samples, and sampleChunkIndex holds the 0-based chunk each sample sits in.
     */
    static final class SampleTable {
        private final long[] timestampsUs;
        private final long[] syncSampleNumbers;
        private final int[] sampleChunkIndex;

        private final StscBox sampleToChunkTable;
        private final StszBox sampleSizeTable;
        private final ChunkOffsetBox compactSampleSizeTable;
        private final ChunkOffsetListBox chunkOffsetTable;
        private final ChunkSizeListBox chunkOffset64Table;

        private final AdEnvironment environment;

        private final long timescale;
        final int sampleCount;

        /**
         * Class to collect all the information to interpret the sample data for a track.
         */
        SampleTable(long timescale, StblBox stblBox,  AdEnvironment environment) {
            this.environment = environment;
            this.timescale = timescale;
            this.sampleToChunkTable = Mp4Demuxer.findBox(stblBox, StscBox.class);
            this.sampleSizeTable = Mp4Demuxer.findBox(stblBox, StszBox.class);
            this.compactSampleSizeTable = Mp4Demuxer.findBox(stblBox, ChunkOffsetBox.class);
            StssBox syncSampleTable = Mp4Demuxer.findBox(stblBox, StssBox.class);
            this.chunkOffsetTable = Mp4Demuxer.findBox(stblBox, ChunkOffsetListBox.class);
            this.chunkOffset64Table = Mp4Demuxer.findBox(stblBox, ChunkSizeListBox.class);

            // The sample count comes from the first size table present; with neither table the
            // track has no samples.
            int sampleCount = 0;
            if (sampleSizeTable != null) {
                sampleCount = sampleSizeTable.count;
            } else if (compactSampleSizeTable != null) {
                sampleCount = compactSampleSizeTable.sizes.length;
            }
            this.sampleCount = sampleCount;
            sampleChunkIndex = new int[sampleCount];

            // Expands the run-length sample-to-chunk entries into a chunk index per sample.
            // firstChunk is 1-based, so an entry applies once the next chunk (chunkIndex + 1 in
            // 0-based terms) reaches it, which is the test against chunkIndex + 2. Example with
            // entries (first 1, 3 per chunk) and (first 3, 2 per chunk) over 7 samples: samples 0
            // to 2 go to chunk 0, samples 3 to 5 go to chunk 1 by repeating the previous count,
            // and sample 6 goes to chunk 2 when the second entry takes over. Without the table,
            // every sample stays in chunk 0.
            int samplesLeftInChunk = 0;
            int samplesPerChunk = 0;
            int chunkIndex = 0;
            int entryIndex = 0;
            for (int i = 0; i < sampleCount; i++) {
                if (samplesLeftInChunk <= 0 && sampleToChunkTable != null) {
                    if (sampleToChunkTable.entries.size() > entryIndex && sampleToChunkTable.entries.get(entryIndex).firstChunk <= chunkIndex + 2) {
                        StscBox.Entry entry = sampleToChunkTable.entries.get(entryIndex);
                        chunkIndex = entry.firstChunk - 1; // index is 0-based.
                        samplesLeftInChunk = entry.samplesPerChunk;
                        samplesPerChunk = samplesLeftInChunk;
                        entryIndex++;
                    } else {
                        chunkIndex++;
                        samplesLeftInChunk = samplesPerChunk;
                    }
                }
                sampleChunkIndex[i] = chunkIndex;
                samplesLeftInChunk--;
            }

            SttsBox timeToSampleTable = Mp4Demuxer.findBox(stblBox, SttsBox.class);
            // Timestamps accumulate the per-entry deltas and convert them to microseconds. With
            // timescale 90000 and delta 3000, samples get 0, 33333 and 66666 µs. Samples beyond
            // the entries keep 0, and entry samples past sampleCount are ignored.
            timestampsUs = new long[sampleCount];
            int timestampsIndex = 0;
            long elapsed = 0;
            if (timeToSampleTable != null) {
                for (SttsBox.Entry entry : timeToSampleTable.entries) {
                    for (int i = 0; i < entry.sampleCount && timestampsIndex < timestampsUs.length; i++) {
                        timestampsUs[timestampsIndex] = elapsed * 1000000L / this.timescale;
                        elapsed += entry.delta;
                        timestampsIndex++;
                    }
                }
            }
            // A null table means every sample counts as a sync sample in getSampleFlags and
            // findPrecedingSyncSample.
            if (syncSampleTable != null) {
                int count = syncSampleTable.samples.size();
                syncSampleNumbers = new long[count];
                for (int i = 0; i < count; i++) {
                    syncSampleNumbers[i] = syncSampleTable.samples.get(i).intValue();
                }
            } else {
                syncSampleNumbers = null;
            }
        }

        /**
         * Returns the index of the specified timestamp, or 0 when the search result is negative.
         */
        private int findTimestampIndex(long timestampUs) {
            int index = ArraySearch.binarySearch(timestampsUs, timestampUs);
            return (index < 0) ? 0 : index;
        }

        /**
         * Returns the preceding sync frame at or before the specified sample index.
         */
        private int findPrecedingSyncSample(int sampleIndex) {
            if (syncSampleNumbers == null) {
                return sampleIndex;
            }
            if (sampleIndex <= 0) {
                return 0;
            }
            // Sync numbers are 1-based, so the lookup uses sampleIndex + 1 and the answer
            // subtracts 1. With sync samples 1, 31 and 61, a lookup that lands on entry 1 gives
            // sample 30.
            int index = ArraySearch.binarySearch(syncSampleNumbers, sampleIndex + 1);
            if (index < 0) {
                index = 0;
            }
            return (int)(syncSampleNumbers[index] - 1L);
        }

        /**
         * Returns the byte offset of the specified sample, or -1 when it cannot be determined.
         */
        final int getSampleOffset(int sampleIndex) {
            // The offset is the chunk's start plus the sizes of the samples before this one in the
            // same chunk, found by walking back until the chunk index changes. Example: chunk
            // offset 1000, with samples 4 and 5 (sizes 200 and 300) sharing a chunk with sample 6,
            // gives 1500 for sample 6.
            int chunkIndex = sampleChunkIndex[sampleIndex];
            int offset = 0;
            for (int i = sampleIndex - 1; i >= 0; i--) {
                if (sampleChunkIndex[i] != chunkIndex) {
                    break;
                }
                offset += getSampleSize(i);
            }
            if (chunkIndex == -1) {
                return -1;
            }
            // The chunk offset comes from whichever of the two chunk tables is present.
            int chunkOffset;
            if (chunkOffsetTable != null) {
                // A chunk index past the table yields -1 instead of an exception.
                if (chunkOffsetTable.values.size() <= chunkIndex) {
                    return -1;
                }
                chunkOffset = chunkOffsetTable.values.get(chunkIndex).intValue();
            } else {
                assert(this.chunkOffset64Table != null);
                if (chunkOffset64Table.values.size() <= chunkIndex) {
                    return -1;
                }
                chunkOffset = chunkOffset64Table.values.get(chunkIndex).intValue();
            }
            return chunkOffset + offset;
        }

        final int getSampleIndexForTime(long timestampUs) {
            // Finds the sample at the time, then steps back to the sync sample at or before it,
            // because decoding has to start from a sync sample.
            return findPrecedingSyncSample(findTimestampIndex(timestampUs));
        }

        /**
         * Returns the size of a specified sample.
         */
        final int getSampleSize(int sampleIndex) {
            // With this table present, a non-zero constantSize applies to every sample below
            // count; 0 means the sizes are listed per sample.
            if (sampleSizeTable != null) {
                if (sampleIndex >= sampleSizeTable.count) {
                    return -1;
                }
                if (sampleSizeTable.constantSize == 0) {
                    if (sampleIndex >= sampleSizeTable.sizes.length) {
                        return -1;
                    }
                    return sampleSizeTable.sizes[sampleIndex];
                }
                return sampleSizeTable.constantSize;
            }
            assert(compactSampleSizeTable != null);
            if (sampleIndex >= compactSampleSizeTable.sizes.length) {
                return -1;
            }
            return compactSampleSizeTable.sizes[sampleIndex];
        }

        /**
         * Returns the timestamp of a specified sample.
         */
        final long getSampleTimestamp(int sampleIndex) {
            if (timestampsUs.length <= sampleIndex) {
                return -1;
            }
            return timestampsUs[sampleIndex];
        }

        /**
         * Returns the flags of a specified sample.
         */
        final int getSampleFlags(final int sampleIndex) {
            // Past the last sample the end-of-stream flag is returned. With no sync table every
            // sample is flagged as a key frame; otherwise only samples whose 1-based number
            // appears in the table are.
            if (sampleCount <= sampleIndex) {
                return MediaCodec.BUFFER_FLAG_END_OF_STREAM;
            }
            if (syncSampleNumbers == null) {
                return MediaCodec.BUFFER_FLAG_KEY_FRAME;
            }
            int index = ArraySearch.binarySearch(syncSampleNumbers, sampleIndex + 1);
            if (index >= 0 && index < syncSampleNumbers.length && syncSampleNumbers[index] == sampleIndex + 1) {
                return MediaCodec.BUFFER_FLAG_KEY_FRAME;
            }
            return 0;
        }
    }

    /**
     * Returns false until the scanner has produced a root box, and each call rescans with the
     * bytes gathered so far. If the tree is complete but setupTracks fails, a RuntimeException is
     * thrown instead of returning false.
     */
    public final boolean parse(ChunkBuffer chunkBuffer) {
        if (parsed) {
            return true;
        }
        if (parser == null) {
            parser = new Mp4Boxes.BoxScanner(chunkBuffer, environment);
        }
        parser.scan();
        if (!parsed && parser.root != null) {
            root = parser.root;
            if (!setupTracks()) {
                throw new RuntimeException();
            }
            // The scanner is dropped after success, and later calls return true at once.
            parser = null;
            parsed = true;
            return true;
        }
        return false;
    }

    private boolean setupTracks() {
        if (root == null) {
            return false;
        }
        MovieHeaderBox movieHeaderBox = findBox(root, MovieHeaderBox.class);
        // A missing header or a timescale of zero or less fails setup, which also keeps the
        // division below from dividing by zero.
        if (movieHeaderBox == null || movieHeaderBox.timescale <= 0) {
            return false;
        }
        // Example: duration 450000 with timescale 90000 gives 5000 ms.
        durationMs = (int) (1000L * movieHeaderBox.duration / movieHeaderBox.timescale);
        // Only direct trak children of the root are examined. Each must have MdiaBox and HdlrBox
        // children, and a later track of the same handler type replaces the earlier table and
        // format.
        List<TrakBox> trackBoxes = findChildBoxes(root, TrakBox.class);
        for (TrakBox trakBox : trackBoxes) {
            MdiaBox mdiaBox = findBox(trakBox, MdiaBox.class);
            if (mdiaBox == null) {
                return false;
            }
            MdhdBox mdhdBox = findBox(mdiaBox, MdhdBox.class);
            HdlrBox hdlrBox = findBox(mdiaBox, HdlrBox.class);
            if (hdlrBox == null) {
                return false;
            }

            // The handler type bytes select the track kind; a track of any other type passes the
            // hdlr check and is then skipped.
            if (Arrays.equals(hdlrBox.handlerType, "vide".getBytes())) {
                MinfBox minfBox = findBox(mdiaBox, MinfBox.class);
                if (minfBox == null) {
                    return false;
                }
                StblBox stblBox = findBox(minfBox, StblBox.class);
                if (mdhdBox == null || mdhdBox.timescale <= 0) {
                    return false;
                }

                if (stblBox == null) {
                    return false;
                }
                this.videoSamples = new SampleTable(mdhdBox.timescale, stblBox, environment);
                StsdBox stsdBox = findBox(stblBox, StsdBox.class);
                if (stsdBox == null) {
                    return false;
                }
                VisualSampleEntry vse = findBox(stsdBox, VisualSampleEntry.class);
                if (vse == null) {
                    return false;
                }
                AvcCBox avcCBox = findBox(vse, AvcCBox.class);
                if (avcCBox == null) {
                    return false;
                }
                // Only the first SPS and PPS are used.
                if (avcCBox.sps == null || avcCBox.sps.length == 0 || avcCBox.sps[0] == null
                        || avcCBox.pps == null || avcCBox.pps.length == 0 || avcCBox.pps[0] == null) {
                    return false;
                }
                // Each parameter set gets the four-byte start code 0 0 0 1 in front and is
                // rewound, so it reads from its start when set as codec-specific data.
                ByteBuffer sps = ByteBuffer.allocate(avcCBox.sps[0].length + 4);
                sps.put(new byte[]{ 0, 0, 0, 1 });
                sps.put(avcCBox.sps[0]);
                ((Buffer) sps).rewind();

                ByteBuffer pps = ByteBuffer.allocate(avcCBox.pps[0].length + 4);
                pps.put(new byte[]{ 0, 0, 0, 1 });
                pps.put(avcCBox.pps[0]);
                ((Buffer) pps).rewind();

                this.videoFormat = new VideoFormat(vse.width, vse.height, sps, pps, avcCBox.profile, avcCBox.level);
            }

            if (Arrays.equals(hdlrBox.handlerType, "soun".getBytes())) {
                MinfBox minfBox = findBox(mdiaBox, MinfBox.class);
                if (minfBox == null) {
                    return false;
                }
                StblBox stblBox = findBox(minfBox, StblBox.class);
                if (mdhdBox == null || mdhdBox.timescale <= 0) {
                    return false;
                }

                if (stblBox == null) {
                    return false;
                }
                // Audio follows the same box path as video and then reaches the decoder-specific
                // info through the esds descriptor tree; those bytes become csd-0 in
                // getAudioFormat.
                this.audioSamples = new SampleTable(mdhdBox.timescale, stblBox, environment);
                StsdBox stsdBox = findBox(stblBox, StsdBox.class);
                if (stsdBox == null) {
                    return false;
                }
                AudioSampleEntry ase = findBox(stsdBox, AudioSampleEntry.class);
                if (ase == null) {
                    return false;
                }
                EsdsBox esdsBox = findBox(ase, EsdsBox.class);
                if (esdsBox == null) {
                    return false;
                }
                EsdsBox.DecoderConfig decoderConfig = findChildBox(esdsBox.descriptor, EsdsBox.DecoderConfig.class);
                if (decoderConfig == null) {
                    return false;
                }
                EsdsBox.DecoderSpecificInfo decoderSpecificInfo = findChildBox(decoderConfig, EsdsBox.DecoderSpecificInfo.class);
                if (decoderSpecificInfo == null) {
                    return false;
                }
                this.audioFormat = new AudioFormat(ase.sampleRate, ase.channelCount, ByteBuffer.wrap(decoderSpecificInfo.data));
           }
        }
        return true;
    }

    /**
     * Returns samples in order from videoSampleIndex and stops at the first one that ends past
     * chunkBuffer.position. For example, a sample at offset 1500 of size 300 waits until position
     * reaches 1800. A ChunkBuffer failure returns the error, and isLast marks the track's final
     * sample.
     */
    public final Result<List<AudioChunk>> readVideoSamples(ChunkBuffer chunkBuffer) {
        List<AudioChunk> samples = new ArrayList<>();
        while (videoSampleIndex < videoSamples.sampleCount) {
            int sampleOffset = videoSamples.getSampleOffset(videoSampleIndex);
            int sampleSize = videoSamples.getSampleSize(videoSampleIndex);
            long sampleTimestamp = videoSamples.getSampleTimestamp(videoSampleIndex);
            int sampleFlags = videoSamples.getSampleFlags(videoSampleIndex);
            boolean isLast = (videoSampleIndex + 1 >= videoSamples.sampleCount);
            if (sampleOffset + sampleSize > chunkBuffer.position) {
                break;
            }
            // ensureAvailable is given the sample's offset, and then readSlice takes sampleSize
            // bytes.
            Result<?> ensureResult = chunkBuffer.ensureAvailable(sampleOffset);
            if (!ensureResult.success) {
                return Result.error(ensureResult.error);
            }
            Result<ChunkBuffer.Slice> slice = chunkBuffer.readSlice(sampleSize);
            if (!slice.success) {
                return Result.error(slice.error);
            }
            ChunkBuffer.Slice buffer = slice.value;
            // The index advances only after a successful read, so a failed or incomplete sample is
            // tried again first on the next call.
            videoSampleIndex++;
            samples.add(new AudioChunk(buffer.data, buffer.offset, sampleSize, sampleTimestamp, sampleFlags, isLast));
        }
        return Result.success(samples);
    }

    /**
     * Same logic as readVideoSamples, for the audio track. MediaCodecExtractor calls it only when
     * getAudioFormat returned a format.
     */
    public final Result<List<AudioChunk>> readAudioSamples(ChunkBuffer chunkBuffer) {
        List<AudioChunk> samples = new ArrayList<>();
        while (audioSampleIndex < audioSamples.sampleCount) {
            int sampleOffset = audioSamples.getSampleOffset(audioSampleIndex);
            int sampleSize = audioSamples.getSampleSize(audioSampleIndex);
            long sampleTimestamp = audioSamples.getSampleTimestamp(audioSampleIndex);
            int sampleFlags = audioSamples.getSampleFlags(audioSampleIndex);
            boolean isLast = (audioSampleIndex + 1 >= audioSamples.sampleCount);
            if (sampleOffset + sampleSize > chunkBuffer.position) {
                break;
            }
            Result<?> ensureResult = chunkBuffer.ensureAvailable(sampleOffset);
            if (!ensureResult.success) {
                return Result.error(ensureResult.error);
            }
            Result<ChunkBuffer.Slice> slice = chunkBuffer.readSlice(sampleSize);
            if (!slice.success) {
                return Result.error(slice.error);
            }
            ChunkBuffer.Slice buffer = slice.value;
            audioSampleIndex++;
            samples.add(new AudioChunk(buffer.data, buffer.offset, sampleSize, sampleTimestamp, sampleFlags, isLast));
        }
        return Result.success(samples);
    }

    Mp4Demuxer(AdEnvironment environment) {
        this.environment = environment;
    }

    /**
     * Unlike findBox, collects every direct child of the type. Neither helper looks deeper than
     * one level.
     */
    private static <T> List<T> findChildBoxes(Mp4Boxes.Box box, Class<T> boxType) {
        List<T> result = new ArrayList<>();
        for (Mp4Boxes.Box child : box.children) {
            if (boxType.isInstance(child)) {
                result.add(boxType.cast(child));
            }
        }
        return result;
    }

    /**
     * Same first-match search, over the direct children of an esds descriptor.
     */
    private static <T> T findChildBox(EsdsBox.Descriptor descriptor, Class<T> ofType) {
        for (EsdsBox.Descriptor child : descriptor.children) {
            if (ofType.isInstance(child)) {
                return ofType.cast(child);
            }
        }
        return null;
    }

    /**
     * Returns the first direct child of the type, or null. Deeper boxes are reached by chaining
     * calls, as setupTracks does.
     */
    private static <T> T findBox(Mp4Boxes.Box box, Class<T> ofType) {
        for (Mp4Boxes.Box child : box.children) {
            if (ofType.isInstance(child)) {
                return ofType.cast(child);
            }
        }
        return null;
    }

    /**
     * Maps a video time to the timestamp of the audio sync sample at or before it, or returns the
     * time unchanged for a file without audio.
     */
    public final long getAudioTimestamp(long videoTimestampUs) {
        if (audioSamples == null) {
            return videoTimestampUs;
        }
        int audioIndex = this.audioSamples.getSampleIndexForTime(videoTimestampUs);
        return audioSamples.getSampleTimestamp(audioIndex);
    }

    /**
     * Both tracks restart at a sync sample at or before timestampUs. The lower byte offset is
     * returned so that a reader starting there reaches the first needed sample of either track.
     * Example: a video sample at 4000 and an audio sample at 3500 give 3500.
     */
    public final int seekVideo(long timestampUs) {
        this.videoSampleIndex = videoSamples.getSampleIndexForTime(timestampUs);
        int offset = videoSamples.getSampleOffset(videoSampleIndex);
        if (audioSamples != null) {
            this.audioSampleIndex = audioSamples.getSampleIndexForTime(timestampUs);
            return Math.min(offset, audioSamples.getSampleOffset(audioSampleIndex));
        }
        return offset;
    }

    public final int getDurationMs() {
        return durationMs;
    }

    public final MediaFormat getVideoFormat() {
        if (videoFormat == null) {
            return null;
        }
        MediaFormat format = MediaFormat.createVideoFormat(
                MediaFormat.MIMETYPE_VIDEO_AVC, videoFormat.width, videoFormat.height);
        // csd-0 and csd-1 carry the start-code-prefixed SPS and PPS built in setupTracks.
        format.setByteBuffer("csd-0", videoFormat.sps);
        format.setByteBuffer("csd-1", videoFormat.pps);
        return format;
    }

    public final MediaFormat getAudioFormat() {
        if (audioFormat == null) {
            return null;
        }
        // The sample entry's channel count is a fixed 2 in MP4 files; the AudioSpecificConfig's
        // channel configuration (after the object type and the frequency index, each of which may
        // be escaped to a longer field) tells the real one, unless it is 0.
        ByteBuffer config = audioFormat.decoderSpecificInfo;
        // Packs the first eight config bytes big-endian into a long, padding with zeros past the
        // limit, so fields can be read from the top bits. The absolute get leaves the buffer's
        // position unchanged for csd-0.
        long bits = 0;
        for (int i = 0; i < 8; i++) {
            bits = (bits << 8) | (i < config.limit() ? config.get(i) & 0xff : 0);
        }
        // at counts the bits before the channel field: 5 for the object type (11 when escaped),
        // then 4 for the frequency index (28 when escaped). Example for bytes 0x12 0x10: the type
        // is 2, so at is 5; the index is 4, so at becomes 9; the channel count is (bits >>> 51) &
        // 0xf = 2.
        int at = (bits >>> 59) == 31 ? 11 : 5;
        at += ((bits >>> (60 - at)) & 0xf) == 15 ? 28 : 4;
        int channelCount = (int) (bits >>> (60 - at)) & 0xf;
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,
                audioFormat.sampleRate, channelCount == 0 ? audioFormat.channelCount : channelCount);
        format.setByteBuffer("csd-0", audioFormat.decoderSpecificInfo);
        return format;
    }

    /**
     * Returns the time of the video sync sample at or before the requested time, where seekVideo
     * starts reading.
     */
    public final long adjustSeekTime(long requestedTimeUs) {
        return videoSamples.getSampleTimestamp(videoSamples.getSampleIndexForTime(requestedTimeUs));
    }
}

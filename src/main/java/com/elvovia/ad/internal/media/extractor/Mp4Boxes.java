/*
 * Finds and parses the moov box of an MP4 file while its bytes are still arriving. BoxScanner
 * walks the top-level box headers in a ChunkBuffer and skips every box that is not moov. Once moov
 * has arrived in full, it hands moov's body to readBoxes. readBoxes and readBox build a tree of
 * typed Box objects: container boxes recurse into their children, and leaf boxes decode their own
 * fields. Boxes of unknown types are dropped from the tree, and each box is parsed from a buffer
 * bounded at its own end.
 */
package com.elvovia.ad.internal.media.extractor;

import com.elvovia.ad.internal.environment.AdEnvironment;
import com.elvovia.ad.internal.util.ChunkBuffer;
import com.elvovia.ad.internal.util.Result;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The ISO base media (MP4) boxes that Mp4Demuxer reads, and the scanner that finds the moov box in
 * the bytes that have arrived. Boxes of other types are skipped.
 */
public final class Mp4Boxes {
    private Mp4Boxes() {
    }

    /**
     * Reads the top-level boxes as their bytes arrive; root stays null until the whole moov box is
     * there. A box that claims to run to the end of the file, or is too short for its header, ends
     * the scan.
     */
    public static final class BoxScanner {
        private final ChunkBuffer chunks;
        /**
         * File offset of the next top-level box header not yet passed. It persists across calls to
         * scan, so boxes already skipped are never read again.
         */
        private int next = 0;
        public RootBox root;

        public BoxScanner(ChunkBuffer chunks, AdEnvironment environment) {
            this.chunks = chunks;
        }

        public void scan() {
            // scan may be called again each time more bytes arrive; it returns as soon as
            // something it needs is missing and resumes from next.
            while (root == null) {
                ByteBuffer header = read(next, 8);
                // The header has not arrived yet; next is left unchanged, so a later scan retries
                // the same box.
                if (header == null) {
                    return;
                }
                // The 32-bit size is read as unsigned; for example, 0x00000018 followed by the
                // type ftyp gives a 24-byte box, and next advances by 24.
                long size = header.getInt() & 0xffffffffL;
                String type = type(header);
                int headerSize = 8;
                // A size of 1 means the real size is a 64-bit field after the type, so the header
                // is 16 bytes instead of 8.
                if (size == 1) {
                    ByteBuffer largeSize = read(next + 8, 8);
                    if (largeSize == null) {
                        return;
                    }
                    size = largeSize.getLong();
                    headerSize = 16;
                }
                // A size of 0 (box runs to the end of the file) or a size smaller than its own
                // header stops the scan for good, so root stays null.
                if (size < headerSize) {
                    return;
                }
                if (!type.equals("moov")) {
                    // Non-moov boxes, such as the media data, are passed over by their size
                    // without reading their bodies.
                    next += size;
                    continue;
                }
                // The whole moov body must be present before any of it is parsed, so a partly
                // arrived moov makes the scan wait.
                ByteBuffer body = read(next + headerSize, (int) size - headerSize);
                if (body == null) {
                    return;
                }
                RootBox moov = new RootBox();
                moov.children.addAll(readBoxes(body));
                // Setting root ends the loop, and every later call to scan returns at once.
                root = moov;
            }
        }

        private ByteBuffer read(int offset, int size) {
            // Returns null when the requested range reaches past chunks.position or when the
            // buffer cannot make offset available. Otherwise it returns a view of size bytes that
            // starts at the slice's offset.
            if (offset + size > chunks.position || !chunks.ensureAvailable(offset).success) {
                return null;
            }
            Result<ChunkBuffer.Slice> slice = chunks.readSlice(size);
            return slice.success ? ByteBuffer.wrap(slice.value.data, slice.value.offset, size) : null;
        }
    }

    /**
     * Reads the four type bytes at the buffer's position and advances past them.
     */
    static String type(ByteBuffer buffer) {
        byte[] type = new byte[4];
        buffer.get(type);
        return new String(type);
    }

    static void skip(ByteBuffer buffer, int count) {
        ((Buffer) buffer).position(buffer.position() + count);
    }

    /**
     * Reads the boxes that fill the rest of buffer, each with its contents parsed as far as
     * Mp4Demuxer needs them.
     */
    static List<Box> readBoxes(ByteBuffer buffer) {
        List<Box> boxes = new ArrayList<>();
        // Fewer than 8 bytes left cannot hold a box header, so trailing bytes are ignored.
        while (buffer.remaining() >= 8) {
            int start = buffer.position();
            long size = buffer.getInt() & 0xffffffffL;
            String type = type(buffer);
            // As in the scanner, 1 means a 64-bit size follows; here 0 means the box fills the
            // rest of the buffer.
            if (size == 1) {
                size = buffer.getLong();
            } else if (size == 0) {
                size = buffer.limit() - start;
            }
            // A size smaller than the header just read, or one that runs past the buffer's limit,
            // ends the list; the boxes read so far are kept.
            if (size < buffer.position() - start || size > buffer.limit() - start) {
                break;
            }
            int end = (int) (start + size);
            // The child parses a duplicate limited at the box's end, while the parent jumps
            // straight to end. A parser that reads only part of its box still leaves the parent at
            // the next sibling, and one that reads too far fails at the limit instead of reading
            // into the sibling.
            ByteBuffer body = buffer.duplicate();
            ((Buffer) body).limit(end);
            ((Buffer) buffer).position(end);
            Box box = readBox(type, body);
            if (box != null) {
                boxes.add(box);
            }
        }
        return boxes;
    }

    /**
     * Container types recurse into readBoxes, leaf types decode their fields, and any other type
     * returns null so readBoxes drops it.
     */
    private static Box readBox(String type, ByteBuffer body) {
        switch (type) {
            case "trak":
                return withChildren(new TrakBox(), body);
            case "mdia":
                return withChildren(new MdiaBox(), body);
            case "minf":
                return withChildren(new MinfBox(), body);
            case "stbl":
                return withChildren(new StblBox(), body);
            case "stsd":
                // The 4-byte version and flags and the 4-byte entry count come before the sample
                // entries, which are then read as child boxes.
                skip(body, 8);
                return withChildren(new StsdBox(), body);
            case "mvhd":
                return new MovieHeaderBox(body);
            case "mdhd":
                return new MdhdBox(body);
            case "hdlr":
                return new HdlrBox(body);
            case "avc1":
                // The constructor consumes the entry's fixed fields first, so withChildren parses
                // the remaining bytes of the same body as children such as avcC or esds.
                return withChildren(new VisualSampleEntry(body), body);
            case "mp4a":
                return withChildren(new AudioSampleEntry(body), body);
            case "avcC":
                return new AvcCBox(body);
            case "esds":
                return new EsdsBox(body);
            case "stts":
                return new SttsBox(body);
            case "stsc":
                return new StscBox(body);
            case "stss":
                return new StssBox(body);
            case "stsz":
                return new StszBox(body);
            case "stz2":
                return new ChunkOffsetBox(body);
            case "stco":
                return new ChunkOffsetListBox(body, false);
            case "co64":
                return new ChunkSizeListBox(body);
            default:
                return null;
        }
    }

    private static Box withChildren(Box box, ByteBuffer body) {
        box.children.addAll(readBoxes(body));
        return box;
    }

    public static class Box {
        public final List<Box> children = new ArrayList<>();
    }

    /**
     * The moov box: mvhd and the trak boxes are its children.
     */
    public static final class RootBox extends Box {
    }

    public static final class TrakBox extends Box {
    }

    public static final class MdiaBox extends Box {
    }

    public static final class MinfBox extends Box {
    }

    public static final class StblBox extends Box {
    }

    /**
     * The sample description box; its sample entries are its children.
     */
    public static final class StsdBox extends Box {
    }

    /**
     * mvhd: the movie's timescale and its duration in that scale.
     */
    public static final class MovieHeaderBox extends Box {
        public final long timescale;
        public final long duration;

        MovieHeaderBox(ByteBuffer body) {
            // The top byte of the first word is the version. Version 1 widens the creation and
            // modification times to 64 bits each, so 16 bytes are skipped instead of 8, and the
            // duration is 64 bits as well.
            boolean version1 = body.getInt() >>> 24 == 1;
            skip(body, version1 ? 16 : 8);
            timescale = body.getInt() & 0xffffffffL;
            duration = version1 ? body.getLong() : body.getInt() & 0xffffffffL;
        }
    }

    /**
     * mdhd: the track's timescale.
     */
    public static final class MdhdBox extends Box {
        public final long timescale;

        MdhdBox(ByteBuffer body) {
            // Same layout rule as mvhd: skip 16 bytes of times for version 1 and 8 for version 0,
            // then read the timescale.
            skip(body, body.getInt() >>> 24 == 1 ? 16 : 8);
            timescale = body.getInt() & 0xffffffffL;
        }
    }

    public static final class HdlrBox extends Box {
        public final byte[] handlerType = new byte[4];

        HdlrBox(ByteBuffer body) {
            // Skips the version and flags word and the 4-byte pre-defined field that come before
            // the handler type.
            skip(body, 8);
            body.get(handlerType);
        }
    }

    /**
     * avc1: the picture size; avcC is among its children.
     */
    public static final class VisualSampleEntry extends Box {
        public final int width;
        public final int height;

        VisualSampleEntry(ByteBuffer body) {
            // Skips 6 reserved bytes, the 2-byte data reference index and 16 pre-defined and
            // reserved bytes.
            skip(body, 24);
            width = body.getShort() & 0xffff;
            height = body.getShort() & 0xffff;
            // Skips resolutions (8), reserved (4), frame count (2), compressor name (32), depth
            // (2) and pre-defined (2): 50 bytes, so children start right after.
            skip(body, 50);
        }
    }

    /**
     * mp4a: the channel count and sample rate; esds is among its children.
     */
    public static final class AudioSampleEntry extends Box {
        public final int channelCount;
        public final int sampleRate;

        AudioSampleEntry(ByteBuffer body) {
            // Skips 6 reserved bytes, the 2-byte data reference index and 8 reserved bytes.
            skip(body, 16);
            channelCount = body.getShort() & 0xffff;
            skip(body, 6);
            // The sample rate is 16.16 fixed point; for example, 44100 << 16 shifts back to 44100.
            sampleRate = body.getInt() >>> 16;
        }
    }

    /**
     * avcC: the profile, the level and the parameter sets, without start codes.
     */
    public static final class AvcCBox extends Box {
        public final int profile;
        public final int level;
        public final byte[][] sps;
        public final byte[][] pps;

        AvcCBox(ByteBuffer body) {
            skip(body, 1);
            profile = body.get() & 0xff;
            skip(body, 1);
            level = body.get() & 0xff;
            skip(body, 1);
            // Only the low 5 bits of this byte count the SPS entries, while the PPS count uses the
            // whole next byte; each set is a 16-bit length and then its bytes.
            sps = parameterSets(body, body.get() & 0x1f);
            pps = parameterSets(body, body.get() & 0xff);
        }

        private static byte[][] parameterSets(ByteBuffer body, int count) {
            byte[][] sets = new byte[count][];
            for (int i = 0; i < count; i++) {
                sets[i] = new byte[body.getShort() & 0xffff];
                body.get(sets[i]);
            }
            return sets;
        }
    }

    /**
     * esds: descriptor is the ES descriptor; the decoder config is its child, and the decoder
     * specific info (the AudioSpecificConfig) the decoder config's.
     */
    public static final class EsdsBox extends Box {
        public final Descriptor descriptor;

        EsdsBox(ByteBuffer body) {
            // Skips the full-box version and flags word.
            skip(body, 4);
            descriptor = readDescriptor(body);
        }

        private static Descriptor readDescriptor(ByteBuffer buffer) {
            int tag = buffer.get() & 0xff;
            int size = 0;
            // The size takes one to four bytes of 7 bits each, and a clear top bit ends it; for
            // example, 0x80 0x80 0x80 0x22 gives 34.
            for (int i = 0; i < 4; i++) {
                int b = buffer.get() & 0xff;
                size = (size << 7) | (b & 0x7f);
                if (b < 0x80) {
                    break;
                }
            }
            ByteBuffer body = buffer.duplicate();
            ((Buffer) body).limit(buffer.position() + size);
            // The parent's buffer moves past the whole descriptor here, so the tag's own parsing
            // below cannot shift where the next sibling starts.
            skip(buffer, size);
            Descriptor descriptor;
            switch (tag) {
                case 3:
                    descriptor = new Descriptor();
                    // After the 2-byte ES ID, the flag bits choose which optional fields to skip:
                    // a 2-byte dependency ID, a URL with its length byte, and a 2-byte OCR ID.
                    skip(body, 2);
                    int flags = body.get();
                    if ((flags & 0x80) != 0) {
                        skip(body, 2);
                    }
                    if ((flags & 0x40) != 0) {
                        skip(body, body.get() & 0xff);
                    }
                    if ((flags & 0x20) != 0) {
                        skip(body, 2);
                    }
                    break;
                case 4:
                    descriptor = new DecoderConfig();
                    // Skips object type (1), stream type (1), buffer size (3), max bitrate (4) and
                    // average bitrate (4), leaving nested descriptors.
                    skip(body, 13);
                    break;
                case 5:
                    // The info's bytes are copied whole and it gets no children.
                    DecoderSpecificInfo info = new DecoderSpecificInfo(new byte[size]);
                    body.get(info.data);
                    return info;
                default:
                    // An unknown tag becomes an empty descriptor; its contents were already
                    // skipped in the parent's buffer.
                    return new Descriptor();
            }
            // Whatever is left of a tag 3 or tag 4 body is read as nested descriptors, so the ES
            // descriptor ends up holding the decoder config, which in turn holds the info.
            while (body.hasRemaining()) {
                descriptor.children.add(readDescriptor(body));
            }
            return descriptor;
        }

        public static class Descriptor {
            public final List<Descriptor> children = new ArrayList<>();
        }

        public static final class DecoderConfig extends Descriptor {
        }

        public static final class DecoderSpecificInfo extends Descriptor {
            public final byte[] data;

            DecoderSpecificInfo(byte[] data) {
                this.data = data;
            }
        }
    }

    /**
     * stts: runs of samples with the same duration.
     */
    public static final class SttsBox extends Box {
        public final List<Entry> entries = new ArrayList<>();

        SttsBox(ByteBuffer body) {
            skip(body, 4);
            // The entry count follows the version and flags word, and each entry is a pair of
            // 32-bit values.
            for (int count = body.getInt(); count > 0; count--) {
                entries.add(new Entry(body.getInt(), body.getInt()));
            }
        }

        public static final class Entry {
            public final int sampleCount;
            public final int delta;

            Entry(int sampleCount, int delta) {
                this.sampleCount = sampleCount;
                this.delta = delta;
            }
        }
    }

    /**
     * stsc: the sample-to-chunk table; firstChunk counts from 1.
     */
    public static final class StscBox extends Box {
        public final List<Entry> entries = new ArrayList<>();

        StscBox(ByteBuffer body) {
            skip(body, 4);
            for (int count = body.getInt(); count > 0; count--) {
                entries.add(new Entry(body.getInt(), body.getInt()));
                // Each stsc entry is 12 bytes; its third field, the sample description index, is
                // not kept.
                skip(body, 4);
            }
        }

        public static final class Entry {
            public final int firstChunk;
            public final int samplesPerChunk;

            Entry(int firstChunk, int samplesPerChunk) {
                this.firstChunk = firstChunk;
                this.samplesPerChunk = samplesPerChunk;
            }
        }
    }

    /**
     * stss: the sync samples' numbers, counting from 1.
     */
    public static final class StssBox extends Box {
        public final List<Integer> samples = new ArrayList<>();

        StssBox(ByteBuffer body) {
            skip(body, 4);
            for (int count = body.getInt(); count > 0; count--) {
                samples.add(body.getInt());
            }
        }
    }

    /**
     * stsz: constantSize, or 0 with each sample's size in sizes.
     */
    public static final class StszBox extends Box {
        public final int constantSize;
        public final int count;
        public final int[] sizes;

        StszBox(ByteBuffer body) {
            skip(body, 4);
            constantSize = body.getInt();
            count = body.getInt();
            // sizes stays empty when every sample has the same constantSize; count still gives the
            // number of samples.
            sizes = new int[constantSize == 0 ? count : 0];
            for (int i = 0; i < sizes.length; i++) {
                sizes[i] = body.getInt();
            }
        }
    }

    /**
     * stz2: the compact sample sizes, in 4, 8 or 16 bits each.
     */
    public static final class ChunkOffsetBox extends Box {
        public final int[] sizes;

        ChunkOffsetBox(ByteBuffer body) {
            // Skips the version and flags word plus 3 reserved bytes; the next byte is the size of
            // each field in bits.
            skip(body, 7);
            int fieldSize = body.get();
            sizes = new int[body.getInt()];
            for (int i = 0; i < sizes.length; i++) {
                if (fieldSize == 16) {
                    sizes[i] = body.getShort() & 0xffff;
                } else if (fieldSize == 8) {
                    sizes[i] = body.get() & 0xff;
                } else {
                    int b = body.get(body.position() + i / 2) & 0xff;
                    sizes[i] = (i % 2 == 0) ? b >> 4 : b & 0x0f;
                }
            }
        }
    }

    /**
     * stco: the chunk offsets in 32 bits, or in 64 bits when read for co64.
     */
    public static final class ChunkOffsetListBox extends Box {
        public final List<Long> values = new ArrayList<>();

        ChunkOffsetListBox(ByteBuffer body, boolean wide) {
            skip(body, 4);
            for (int count = body.getInt(); count > 0; count--) {
                // Without wide, each offset is read as an unsigned 32-bit value widened to long.
                values.add(wide ? body.getLong() : body.getInt() & 0xffffffffL);
            }
        }
    }

    /**
     * co64: the chunk offsets in 64 bits.
     */
    public static final class ChunkSizeListBox extends Box {
        public final List<Long> values;

        ChunkSizeListBox(ByteBuffer body) {
            // Parses the body as a 64-bit offset list and keeps only its values.
            values = new ChunkOffsetListBox(body, true).values;
        }
    }
}

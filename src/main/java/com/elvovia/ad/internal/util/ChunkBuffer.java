package com.elvovia.ad.internal.util;

import com.elvovia.ad.internal.ErrorCode;

import java.util.Arrays;

/**
 * The bytes of a file from startOffset on, as they arrive, read by absolute offsets: ensureAvailable
 * moves the read point, readSlice reads from it. Slices share the held bytes, which only grow.
 */
public final class ChunkBuffer {
    /**
     * Absolute file offset of bytes[0]; every index into bytes is an absolute offset minus this.
     */
    private final int startOffset;
    private byte[] bytes = new byte[0];
    private int readOffset;

    /**
     * The absolute end of the bytes held.
     */
    public int position;

    public ChunkBuffer(int startOffset) {
        this.startOffset = startOffset;
        this.position = startOffset;
        this.readOffset = startOffset;
    }

    /**
     * Adds length bytes of data from offset; position is where the first of them stands in the file.
     */
    public void append(byte[] data, int position, int offset, int length) {
        // end is counted from startOffset. Example: startOffset 1000, position 1500, length 200
        // gives end 700.
        int end = position + length - startOffset;
        if (end > bytes.length) {
            // Doubling keeps repeated appends cheap. A slice taken before the array grows keeps
            // the old array and sees none of the later bytes.
            bytes = Arrays.copyOf(bytes, Math.max(end, bytes.length * 2));
        }
        System.arraycopy(data, offset, bytes, position - startOffset, length);
        // position only moves forward, so rewriting earlier bytes never shrinks it.
        this.position = Math.max(this.position, position + length);
    }

    public Result<Void> ensureAvailable(int offset) {
        // offset equal to position is allowed; from there only readSlice(0) succeeds.
        if (offset < startOffset || offset > position) {
            return Result.error(ErrorCode.MEDIA_EXTRACTOR_CHUNK_BUFFER_OFFSET_UNAVAILABLE);
        }
        readOffset = offset;
        return Result.success(null);
    }

    public Result<Slice> readSlice(int size) {
        if (size < 0 || readOffset + size > position) {
            return Result.error(ErrorCode.MEDIA_EXTRACTOR_CHUNK_BUFFER_SLICE_UNAVAILABLE);
        }
        // The slice offset indexes the array, not the file.
        Slice slice = new Slice(bytes, readOffset - startOffset);
        readOffset += size;
        return Result.success(slice);
    }

    public static final class Slice {
        public final byte[] data;
        public final int offset;

        Slice(byte[] data, int offset) {
            this.data = data;
            this.offset = offset;
        }
    }
}

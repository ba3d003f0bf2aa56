package com.elvovia.ad.media.extractor;

import com.elvovia.ad.internal.ErrorInfo;
import com.elvovia.ad.internal.util.Result;

/**
 * The extractor's source of the movie's bytes: it starts at an offset, hands on the bytes with their
 * absolute position, stops at pause and reads on at refill, until release ends it.
 */
interface CodecWrapper {
    /**
     * An error result means nothing could be opened at offset.
     */
    Result<?> prepare(int offset);

    void refill();

    void pause();

    void release();

    interface Listener {
        void onError(ErrorInfo error);

        /**
         * position is the absolute file offset of bytes[offset].
         */
        void onBytes(CodecWrapper wrapper, byte[] bytes, int offset, int length, int position);
    }
}

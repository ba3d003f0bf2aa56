/*
 * Runs as a reader's first handler task and advances its stream by skipLength bytes before any
 * read. skip can move fewer bytes than requested, so the task loops, summing the progress, for at
 * most 16 calls. If skip throws, or the total still falls short after the loop, the reader reports
 * an error and closes.
 */
package com.elvovia.ad.file;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ErrorInfo;

import java.io.IOException;

final class FileReaderSkipTask implements Runnable {
    final AsyncFileReader reader;
    final long skipLength;

    FileReaderSkipTask(AsyncFileReader reader, long skipLength) {
        this.reader = reader;
        this.skipLength = skipLength;
    }

    @Override
    public final void run() {
        long totalSkipped = 0;
        int requestCount = 0;
        // skip の試行は最大 16 回まで
        while (totalSkipped < skipLength && requestCount < 16) {
            final long skipped;
            try {
                // Requests only the remainder; for example, with skipLength 1000, a first call
                // moving 600 bytes leads to a second request for 400. A call that moves 0 bytes
                // makes no progress but still counts toward the limit.
                skipped = reader.stream.skip(skipLength - totalSkipped);
            } catch (IOException e) {
                reader.listener.onError(new ErrorInfo(ErrorCode.FILE_READER_FILE_INPUT_STREAM_SKIP_ERROR));
                reader.closeStream();
                return;
            }
            totalSkipped += skipped;
            requestCount++;
        }
        // 充分にskipできず諦めた場合の処理
        if (totalSkipped < skipLength) {
            reader.listener.onError(new ErrorInfo(ErrorCode.FILE_READER_FILE_INPUT_STREAM_SKIP_EXCEED_THRESHOLD));
            reader.closeStream();
        }
    }
}

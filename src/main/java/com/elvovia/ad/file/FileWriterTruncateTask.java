/*
 * Runs as a writer's first handler task and truncates the file to truncateSize bytes through the
 * stream's channel, so later appends start from that length. A size at or above the current length
 * leaves the file unchanged. On failure it reports an error and closes the writer.
 */
package com.elvovia.ad.file;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ErrorInfo;

import java.io.IOException;
import java.nio.channels.FileChannel;

final class FileWriterTruncateTask implements Runnable {
    final AsyncFileWriter writer;
    final int truncateSize;

    FileWriterTruncateTask(AsyncFileWriter writer, final int truncateSize) {
        this.writer = writer;
        this.truncateSize = truncateSize;
    }

    @Override
    public final void run() {
        final FileChannel channel = writer.stream.getChannel();
        try {
            channel.truncate(truncateSize);
        } catch (IOException e) {
            writer.listener.onError(new ErrorInfo(ErrorCode.FILE_WRITER_FILE_OUTPUT_STREAM_TRUNCATE_ERROR));
            writer.closeStream();
        }
    }
}

/*
 * Writes to a file from tasks on a caller-supplied Handler and reports only errors to a listener.
 * create opens the file in append mode and queues a truncate task first, so the file is cut to
 * truncateSize before any queued write, and writes then continue from that length. Writes and
 * close run in the order they were posted. A failed write closes the stream, so later writes
 * report a closed writer.
 */
package com.elvovia.ad.file;

import android.os.Handler;
import android.util.Log;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ErrorInfo;
import com.elvovia.ad.internal.environment.AdEnvironment;
import com.elvovia.ad.internal.util.Result;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * ファイル書き込みクラス
 */
public class AsyncFileWriter {
    public interface FileWriterListener {
        void onError(ErrorInfo errorInfo);
    }

    FileOutputStream stream;
    private final Handler handler;
    final FileWriterListener listener;
    private final AdEnvironment environment;

    public static Result<AsyncFileWriter> create(final File file,
                                                 final int truncateSize,
                                                 final Handler handler,
                                                 final FileWriterListener listener,
                                                 final AdEnvironment environment) {
        final FileOutputStream outputStream;
        try {
            // Append mode keeps the existing bytes, so the truncate task decides how many of them
            // remain.
            outputStream = new FileOutputStream(file, true);
        } catch (FileNotFoundException e) {
            return Result.error(ErrorCode.FILE_WRITER_FILE_OUTPUT_STREAM_CONSTRUCT_ERROR);
        }
        final AsyncFileWriter writer = new AsyncFileWriter(outputStream, handler, listener, environment);
        writer.handler.post(new FileWriterTruncateTask(writer, truncateSize));
        return Result.success(writer);
    }

    private AsyncFileWriter(final FileOutputStream stream,
                            final Handler handler,
                            final FileWriterListener listener,
                            final AdEnvironment environment) {
        this.stream = stream;
        this.handler = handler;
        this.listener = listener;
        this.environment = environment;
    }

    /**
     * A close failure is not reported to the listener, and the field is cleared either way.
     */
    final void closeStream() {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException e) {
            Log.getStackTraceString(e);
        }
        stream = null;
    }

    /**
     * Queued behind any earlier writes, so those run before the stream closes.
     */
    public final void close() {
        handler.post(new Runnable() {
            @Override
            public final void run() {
                closeStream();
            }
        });
    }

    /**
     * The array is read only when the task runs, so the caller must not change it until then.
     */
    public final void write(final byte[] data, final int offset, final int length) {
        handler.post(new Runnable() {
            @Override
            public final void run() {
                if (stream == null) {
                    listener.onError(new ErrorInfo(ErrorCode.FILE_WRITER_WRITE_CLOSED_OR_BROKEN_WRITER));
                    closeStream();
                    return;
                }
                try {
                    stream.write(data, offset, length);
                } catch (IOException e) {
                    listener.onError(new ErrorInfo(ErrorCode.FILE_WRITER_FILE_OUTPUT_STREAM_WRITE_ERROR));
                    closeStream();
                }
            }
        });
    }
}

/*
 * Reads a file in chunks on a caller-supplied Handler and reports each chunk or failure to a
 * listener. create opens the stream and queues a skip task first, so reads queued later on the
 * same handler start past the skipped bytes. Each read posts its own task. After a read or skip
 * error the stream is closed and set to null, so later reads report a closed reader.
 */
package com.elvovia.ad.file;

import android.os.Handler;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ErrorInfo;
import com.elvovia.ad.internal.environment.AdEnvironment;
import com.elvovia.ad.internal.util.Result;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * ファイル読み込みクラス
 */
public class AsyncFileReader {
    /**
     * ファイルリーダの非同期処理結果リスナインターフェース
     */
    public interface FileReaderListener {
        void onData(byte[] data, int length);
        void onError(ErrorInfo errorInfo);
        void onCloseError(ErrorInfo errorInfo);
    }

    /**
     * Null after a successful close. It is package-visible so FileReaderSkipTask can skip on it
     * and close it.
     */
    FileInputStream stream;
    final FileReaderListener listener;
    public final Handler handler;
    private final AdEnvironment environment;

    /**
     * Returns an error result only when the file cannot be opened; skip failures arrive later
     * through the listener.
     */
    public static Result<AsyncFileReader> create(
            final File file,
            final int skipLength,
            final Handler handler,
            final FileReaderListener listener,
            final AdEnvironment environment) {
        final FileInputStream inputStream;
        try {
            inputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            return Result.error(ErrorCode.FILE_READER_FILE_INPUT_STREAM_CONSTRUCT_ERROR);
        }
        final AsyncFileReader reader = new AsyncFileReader(inputStream, handler, listener, environment);
        reader.handler.post(new FileReaderSkipTask(reader, skipLength));
        return Result.success(reader);
    }

    private AsyncFileReader(
            final FileInputStream stream,
            final Handler handler, final FileReaderListener listener,
            final AdEnvironment environment) {
        this.stream = stream;
        this.handler = handler;
        this.listener = listener;
        this.environment = environment;
    }

    /**
     * Calling it again after a successful close does nothing. A close failure is reported through
     * onCloseError and returns before the field is cleared.
     */
    final void closeStream() {
        if (stream == null) {
            // すでにcloseされていたら何もしない
            return;
        }
        try {
            stream.close();
        } catch (IOException e) {
            listener.onCloseError(new ErrorInfo(
                    ErrorCode.FILE_READER_CLOSE_INPUT_STREAM_ERROR,
                    "fail to close file input stream", e));
            return;
        }
        stream = null;
    }

    /**
     * 指定したlengthのデータを読み込んで、それを
     * {@link FileReaderListener#onData(byte[], int)} に通知する
     *
     * @param length 読み込む長さ
     */
    public final void read(final int length) {
        handler.post(new Runnable() {
            @Override
            public final void run() {
                // A negative length also closes the reader, so every later read reports a closed
                // reader.
                if (length < 0) {
                    listener.onError(new ErrorInfo(ErrorCode.FILE_READER_READ_NEGATIVE_LENGTH, String.format(
                            "Request length: %d",
                            length), null));
                    closeStream();
                    return;
                }
                if (stream == null) {
                    listener.onError(new ErrorInfo(
                            ErrorCode.FILE_READER_READ_CLOSED_OR_BROKEN_READER));
                    closeStream();
                    return;
                }
                final byte[] data = new byte[length];
                final int size;
                try {
                    // read may return fewer bytes than requested, or -1 at end of file. The full
                    // buffer is passed on with size telling how much is valid; for example, asking
                    // for 4096 bytes with 1000 left gives size 1000.
                    size = stream.read(data);
                } catch (IOException e) {
                    listener.onError(new ErrorInfo(ErrorCode.FILE_READER_FILE_INPUT_STREAM_READ_ERROR));
                    closeStream();
                    return;
                }
                listener.onData(data, size);
            }
        });
    }
}

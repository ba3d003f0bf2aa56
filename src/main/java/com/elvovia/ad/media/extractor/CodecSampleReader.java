package com.elvovia.ad.media.extractor;

import android.os.Handler;
import android.os.HandlerThread;

import com.elvovia.ad.file.AsyncFileReader;
import com.elvovia.ad.internal.ErrorInfo;
import com.elvovia.ad.internal.EventReporter;
import com.elvovia.ad.internal.codec.CodecFactory;
import com.elvovia.ad.internal.download.movie.MovieResourceCacheDownloadManager;
import com.elvovia.ad.internal.util.Result;

/**
 * Reads the cached movie file from an offset through AsyncFileReader on its own handler thread and
 * hands each read on with its absolute position, until paused or at the end of the file. The
 * thread ends at the end of the file, at an error or at release.
 */
final class CodecSampleReader implements CodecWrapper, AsyncFileReader.FileReaderListener {
    /**
     * Each read asks for 32 × 1024 = 32768 bytes.
     */
    private static final int READ_SIZE = 32 * 1024;
    private final CodecFactory codecFactory;
    private final EventReporter reporter;
    private final CodecWrapper.Listener listener;
    private final HandlerThread thread = new HandlerThread("com.elvovia.ad.CodecSampleReader");
    private final Handler handler;
    // Touched on the thread only, but reader, which prepare sets before the first refill.
    private AsyncFileReader reader;
    private int position;
    private boolean reading;
    private boolean paused;
    volatile boolean ended;

    // The movie downloads are not needed to read a cached file.
    CodecSampleReader(CodecFactory codecFactory, EventReporter reporter,
                      CodecWrapper.Listener listener, MovieResourceCacheDownloadManager movieDownloads) {
        this.codecFactory = codecFactory;
        this.reporter = reporter;
        this.listener = listener;
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    @Override
    public Result<AsyncFileReader> prepare(int offset) {
        // Set before opening, so the first onData reports the prepare offset as its absolute
        // position.
        position = offset;
        Result<AsyncFileReader> result = codecFactory.openReader(offset, handler, this);
        if (result.success) {
            reader = result.value;
        } else {
            // A failed open ends the thread; later refill calls return at once because ended is
            // set.
            end();
        }
        return result;
    }

    @Override
    public void refill() {
        // ended is volatile so a refill from another thread sees the end without posting to a quit
        // looper.
        if (ended) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Clearing paused before readNext lets a refill resume reading. readNext does
                // nothing while a read is in flight, so a refill never starts a second read.
                paused = false;
                readNext();
            }
        });
    }

    @Override
    public void pause() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                paused = true;
            }
        });
    }

    @Override
    public void release() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                end();
            }
        });
    }

    private void readNext() {
        // reading keeps at most one read outstanding.
        if (reader != null && !reading && !paused && !ended) {
            reading = true;
            reader.read(READ_SIZE);
        }
    }

    @Override
    public void onData(byte[] data, int length) {
        // Cleared first so the readNext below can issue the next read.
        reading = false;
        // A negative length marks the end of the file.
        if (length < 0) {
            end();
            return;
        }
        // position is the file offset of data[0], advanced only after the listener runs. Example:
        // prepare(4096) and a 32768-byte read report 4096, then the next read reports 36864.
        listener.onBytes(this, data, 0, length, position);
        position += length;
        readNext();
    }

    @Override
    public void onError(ErrorInfo errorInfo) {
        // Ends first, so a refill made by the listener returns at once.
        end();
        listener.onError(errorInfo);
    }

    @Override
    public void onCloseError(ErrorInfo errorInfo) {
        reporter.report(errorInfo.toString());
    }

    private void end() {
        ended = true;
        // quit drops the posted tasks that have not yet run.
        thread.quit();
    }
}

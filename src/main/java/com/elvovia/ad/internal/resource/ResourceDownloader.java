package com.elvovia.ad.internal.resource;

import android.os.Handler;
import android.os.HandlerThread;

import com.elvovia.ad.file.AsyncFileWriter;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ErrorInfo;
import com.elvovia.ad.internal.ad.ResourceKey;
import com.elvovia.ad.internal.download.config.DownloadConfig;
import com.elvovia.ad.internal.download.handle.DownloadHandle;
import com.elvovia.ad.internal.environment.AdEnvironment;
import com.elvovia.ad.internal.util.Result;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Downloads resources over HTTP into the file cache, each from the bytes already on disk.
 */
public final class ResourceDownloader {

    /**
     * Receives one download's bytes and then exactly one of onComplete, onError and onStop.
     */
    public interface Listener {
        /**
         * Bytes at position of the resource, on their way to the cache file; false stops the
         * download after them.
         */
        boolean onData(byte[] data, int offset, int length, int position);
        void onComplete();
        void onError(ErrorInfo error);
        /**
         * The download was cancelled or refused more bytes; the cache file keeps what arrived.
         */
        void onStop();
    }

    private final AdEnvironment environment;
    // Writes, closes and the outcome of every download run in order on this thread.
    private final Handler writerHandler;

    public ResourceDownloader(AdEnvironment environment) {
        this.environment = environment;
        // One writer thread per downloader, started here.
        HandlerThread writerThread = new HandlerThread("ResourceDownloader");
        writerThread.start();
        writerHandler = new Handler(writerThread.getLooper());
    }

    public ResourceStatus getStatus(ResourceKey key) {
        // A name-based UUID of the URL, so the same URL always maps to the same cache file and
        // marker.
        String name = UUID.nameUUIDFromBytes(key.url.getBytes(StandardCharsets.UTF_8)).toString();
        return new ResourceStatus(key, new File(environment.cacheDir, name), new File(environment.cacheDir, name + ".done"));
    }

    /**
     * Starts downloading the resource from byte from on a thread of its own.
     */
    public DownloadHandle download(final ResourceStatus status, final int from, final DownloadConfig config,
                                   final Listener listener) {
        final DownloadHandle handle = new DownloadHandle();
        // Each download gets a thread of its own; the handle is returned before any bytes arrive.
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetch(status, from, config, listener, handle);
            }
        }, "ResourceDownloader " + status.key.url).start();
        return handle;
    }

    private void fetch(final ResourceStatus status, int from, DownloadConfig config, final Listener listener,
                       DownloadHandle handle) {
        // A one-element array, so the writer's error callback and the posted outcome can both set
        // it; the last error set wins.
        final ErrorInfo[] errors = new ErrorInfo[1];
        AsyncFileWriter writer = null;
        boolean complete = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(status.key.url).openConnection();
            connection.setConnectTimeout(config.connectTimeoutMillis);
            connection.setReadTimeout(config.readTimeoutMillis);
            if (from > 0) {
                // Resumes after the bytes on disk; from 0 asks for the whole resource.
                connection.setRequestProperty("Range", "bytes=" + from + "-");
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("HTTP " + code);
            }
            // A server that ignores the range sends the whole resource, which replaces the file.
            int position = code == HttpURLConnection.HTTP_PARTIAL ? from : 0;
            long length = connection.getContentLengthLong();
            // end is -1 when the length is unknown; a 206 from 1000 with 4000 bytes gives 5000.
            long end = length < 0 ? -1 : position + length;
            Result<AsyncFileWriter> created = AsyncFileWriter.create(status.file, position, writerHandler,
                    new AsyncFileWriter.FileWriterListener() {
                        @Override
                        public void onError(ErrorInfo errorInfo) {
                            errors[0] = errorInfo;
                        }
                    }, environment);
            if (!created.success) {
                errors[0] = created.error;
            } else {
                writer = created.value;
                InputStream in = connection.getInputStream();
                boolean more = true;
                while (more && !handle.isCancelled()) {
                    // A new buffer for each read, since the writer and the requesters may still
                    // hold the last one.
                    byte[] buffer = new byte[8192];
                    int read = in.read(buffer);
                    if (read < 0) {
                        // The end of the stream counts as the whole resource, whatever length was
                        // announced.
                        end = position;
                        break;
                    }
                    // Queued for the file before the requesters see the bytes.
                    writer.write(buffer, 0, read);
                    more = listener.onData(buffer, 0, read, position);
                    position += read;
                }
                // A cancelled or refused download still counts as complete when its last bytes had
                // already come.
                complete = position == end;
            }
        } catch (IOException e) {
            errors[0] = new ErrorInfo(ErrorCode.DOWNLOAD_NETWORK_ERROR, status.key.url, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (writer != null) {
            writer.close();
        }
        final boolean whole = complete;
        // Posted after the writes and the close, so a resource is marked cached only once it is on disk.
        writerHandler.post(new Runnable() {
            @Override
            public void run() {
                // The marker is created only when no error was set, including a write error
                // reported earlier on this thread.
                if (errors[0] == null && whole) {
                    try {
                        status.marker.createNewFile();
                    } catch (IOException e) {
                        errors[0] = new ErrorInfo(ErrorCode.DOWNLOAD_CACHE_MARKER_ERROR, status.marker.getPath(), e);
                    }
                }
                // Exactly one outcome per download, always on the writer thread.
                if (errors[0] != null) {
                    listener.onError(errors[0]);
                } else if (whole) {
                    listener.onComplete();
                } else {
                    listener.onStop();
                }
            }
        });
    }
}

/*
 * Turns a byte stream from a CodecSampleReader into queued video and audio samples for a consumer.
 * Reader events and start and seek requests are posted as callbacks that work on the shared
 * ExtractorState. Bytes are appended to a ChunkBuffer and handed to an Mp4Demuxer until the track
 * layout is parsed; after that they are cut into samples and pushed onto the two queues. Consumers
 * pull from those queues on their own threads through the dequeue methods, which take the
 * per-track lock and ask the reader to refill when a queue runs low. The enqueue side pauses the
 * reader once the queues pass a high watermark.
 */
package com.elvovia.ad.media.extractor;

import android.media.MediaFormat;

import com.elvovia.ad.internal.EventReporter;
import com.elvovia.ad.internal.ErrorInfo;
import com.elvovia.ad.internal.codec.CodecFactory;
import com.elvovia.ad.internal.dispatch.Callback;
import com.elvovia.ad.internal.dispatch.HandlerQueue;
import com.elvovia.ad.internal.download.movie.MovieResourceCacheDownloadManager;
import com.elvovia.ad.internal.environment.AdEnvironment;
import com.elvovia.ad.internal.util.ChunkBuffer;
import com.elvovia.ad.internal.util.Result;

import java.util.ArrayDeque;
import java.util.List;

public class MediaCodecExtractor
        extends HandlerQueue<ExtractorState> implements CodecWrapper.Listener, Extractor {
    private static final String TAG = "com.elvovia.ad.a.k.a.i";
    private final AdEnvironment environment;
    private final CodecFactory codecFactory;
    private final EventReporter reporter;
    private final ExtractorListener listener;
    private final MovieResourceCacheDownloadManager movieDownloads;

    /**
     * Reader errors go straight to the listener without being posted, so they reach it on the
     * reader's calling thread.
     */
    @Override
    public final void onError(ErrorInfo error) {
        this.listener.onError(error);
    }

    @Override
    public final void onBytes(final CodecWrapper sampleReader, final byte[] bytes, final int offset,
                              final int length, final int position) {
        // The work is posted so that parsing and demuxing touch ExtractorState from the queue's
        // callbacks; the call's arguments are captured as they were at call time.
        post(new Callback<ExtractorState>() {
            @Override
            public final void onResult(ExtractorState data) {
                // seekTo replaces data.sampleReader, so bytes already posted by a released reader
                // fail this identity check.
                if (data.sampleReader != sampleReader) {
                    // Events from the old sample reader call this callback. Ignore.
                    return;
                }
                data.chunks.append(bytes, position, offset, length);
                // Until the demuxer finds the full track layout, each arrival only retries parse
                // on the growing buffer. tracksReady then stays true across seeks, because the
                // same demuxer is kept.
                if (!data.tracksReady) {
                    if (data.demuxer.parse(data.chunks)) {
                        data.tracksReady = true;
                        int durationMs = data.demuxer.getDurationMs();
                        MediaFormat videoFormat = data.demuxer.getVideoFormat();
                        MediaFormat audioFormat = data.demuxer.getAudioFormat();
                        // hasAudio gates every later audio read, so a file without a sound track
                        // never calls readAudioSamples.
                        data.hasAudio = (audioFormat != null);
                        MediaCodecExtractor.this.listener.onTracksAvailable(
                                durationMs, videoFormat, audioFormat);
                    }
                    // The bytes so far do not hold the whole layout, so this waits for the next
                    // onBytes call.
                    if (!data.tracksReady) {
                        return;
                    }
                }
                // The demuxer keeps its own read position, so each call returns only samples not
                // yet returned whose bytes have fully arrived; an empty list is normal.
                Result<List<AudioChunk>> videoSamples = data.demuxer.readVideoSamples(data.chunks);
                if (!videoSamples.success) {
                    listener.onError(videoSamples.error);
                    return;
                }
                boolean aboveWatermark = enqueueVideoSamples(videoSamples.value);
                if (data.hasAudio) {
                    Result<List<AudioChunk>> audioSamples = data.demuxer.readAudioSamples(data.chunks);
                    if (!audioSamples.success) {
                        listener.onError(audioSamples.error);
                        return;
                    }
                    // With audio, the reader is paused only when both queues exceed the watermark.
                    // For example, 60 video and 20 audio samples after appending give true & false
                    // = false, so reading continues to fill the audio queue.
                    aboveWatermark &= enqueueAudioSamples(audioSamples.value);
                }
                if (aboveWatermark) {
                    // A paused reader resumes through refill, which the dequeue methods call once
                    // a queue drops below three.
                    data.sampleReader.pause();
                }

            }
        });

    }

    @Override
    public final AudioChunk dequeueVideoSample() {
        // Runs on the consumer's thread. The lock covers only the queue access, and refill is
        // called after releasing it.
        ExtractorState data = this.data;
        AudioChunk out;
        boolean needsRefill;
        synchronized (data.videoLock) {
            ArrayDeque<AudioChunk> queue = data.videoChunks;
            if (queue.isEmpty()) {
                out = null;
            } else {
                out = queue.pollFirst();
            }
            // Checked after the poll: with three queued, one is returned, two remain and refill is
            // requested. An empty queue returns null and also requests refill.
            needsRefill = queue.size() < 3;
        }
        if (needsRefill) {
            // trigger more background processing to fill it.
            data.sampleReader.refill();
        }
        return out;
    }

    /**
     * Returns true when the video queue holds more samples than the high watermark.
     */
    private boolean enqueueVideoSamples(List<AudioChunk> chunks) {
        ExtractorState data = this.data;
        boolean aboveWatermark;
        boolean triggerStart;
        synchronized (data.videoLock) {
            int sizeBeforeAppend = data.videoChunks.size();
            int sizeAfterAppend = data.videoChunks.size() + chunks.size();

            final int HIGH_WATERMARK = 50;
            // Notifies only on the empty-to-non-empty transition, so a consumer that found the
            // queue empty gets one wake-up per drain rather than one per batch. An empty batch
            // never notifies.
            triggerStart = (sizeBeforeAppend <= 0) && (sizeAfterAppend > 0);
            aboveWatermark = sizeAfterAppend > HIGH_WATERMARK;
            for (AudioChunk chunk : chunks) {
                data.videoChunks.addLast(chunk);
            }
            // The end flag follows the newest queued sample, so it turns true once the track's
            // last sample is queued and is reset by seekTo.
            if (!data.videoChunks.isEmpty()) {
                data.videoEndReached = data.videoChunks.peekLast().endOfStream;
            }
        }
        // The listener is called after videoLock is released, so it can dequeue from its handler
        // without holding that lock.
        if (triggerStart) {
            listener.onVideoSampleAvailable();
        }
        return aboveWatermark;
    }

    @Override
    public final AudioChunk dequeueAudioSample() {
        // Mirrors dequeueVideoSample for the audio queue under audioLock.
        ExtractorState data = this.data;
        AudioChunk out;
        boolean needsRefill;
        synchronized (data.audioLock) {
            ArrayDeque<AudioChunk> queue = data.audioChunks;
            if (queue.isEmpty()) {
                out = null;
            } else {
                out = queue.pollFirst();
            }
            needsRefill = queue.size() < 3;
        }
        if (needsRefill) {
            // trigger more background processing to fill it.
            data.sampleReader.refill();
        }
        return out;
    }

    /**
     * Returns true when the audio queue holds more samples than the high watermark.
     */
    private boolean enqueueAudioSamples(List<AudioChunk> chunks) {
        ExtractorState data = this.data;
        boolean triggerStart;
        boolean aboveWatermark;
        synchronized (data.audioLock) {
            int sizeBeforeAppend = data.audioChunks.size();
            int sizeAfterAppend = data.audioChunks.size() + chunks.size();

            final int HIGH_WATERMARK = 50;
            aboveWatermark = sizeAfterAppend > HIGH_WATERMARK;
            // Same watermark and transition rules as the video queue.
            triggerStart = (sizeBeforeAppend <= 0) && (sizeAfterAppend > 0);

            for (AudioChunk chunk : chunks) {
                data.audioChunks.addLast(chunk);
            }
            if (!data.audioChunks.isEmpty()) {
                data.audioEndReached = data.audioChunks.peekLast().endOfStream;
            }
        }
        if (triggerStart) {
            listener.onAudioSampleAvailable();
        }
        return aboveWatermark;
    }

    public MediaCodecExtractor(Thread.UncaughtExceptionHandler exceptionHandler,
                               AdEnvironment environment, CodecFactory codecFactory,
                               EventReporter reporter,
                               MovieResourceCacheDownloadManager movieDownloads,
                               ExtractorListener listener) {
        // The ExtractorState created here is handed to the queue. Every posted callback receives
        // it, and the dequeue methods read it through the inherited data field.
        super("com.elvovia.ad.MediaCodecExtractor", new ExtractorState(), exceptionHandler);
        this.environment = environment;
        this.codecFactory = codecFactory;
        this.reporter = reporter;
        this.movieDownloads = movieDownloads;
        this.listener = listener;
    }

    @Override
    public final void start() {
        // The queue is started before the first callback is posted.
        super.start();
        post(new Callback<ExtractorState>() {
            @Override
            public final void onResult(ExtractorState data) {
                // The demuxer, buffer and reader are created inside the callback, so the first
                // onBytes call finds them in place when it checks the reader's identity.
                data.demuxer = new Mp4Demuxer(environment);
                data.chunks = new ChunkBuffer(0);
                data.sampleReader = new CodecSampleReader(
                        codecFactory, reporter, MediaCodecExtractor.this, movieDownloads);
                // Prepares from offset 0, the start of the file. On failure no refill is
                // requested.
                Result<?> prepResult = data.sampleReader.prepare(0);
                if (!prepResult.success) {
                    listener.onError(prepResult.error);
                    return;
                }
                data.sampleReader.refill();
            }
        });
    }

    @Override
    public final void seekTo(final long timeUs, final Runnable onDone) {
        post(new Callback<ExtractorState>() {
            @Override
            public final void onResult(ExtractorState data) {
                // A seek posted before start's callback has run finds no demuxer and is dropped,
                // and onDone is not run.
                if (data.demuxer == null) {
                    return;
                }
                // Note: the queued data is not usable now.
                synchronized (data.videoLock) {
                    // Clearing under each lock keeps a concurrent dequeue from returning a sample
                    // from before the seek.
                    data.videoChunks.clear();
                    data.videoEndReached = false;
                }
                synchronized (data.audioLock) {
                    data.audioChunks.clear();
                    data.audioEndReached = false;
                }
                // seekVideo moves both track read positions to sync samples and returns the lower
                // byte offset. The new buffer and reader start there, where the earlier of the two
                // tracks needs data.
                int offset = data.demuxer.seekVideo(timeUs);
                data.chunks = new ChunkBuffer(offset);
                // The old reader is released before the new one is prepared; any late events from
                // it fail the identity check in onBytes.
                data.sampleReader.release();
                data.sampleReader = new CodecSampleReader(
                        codecFactory, reporter, MediaCodecExtractor.this, movieDownloads);
                Result<?> prepResult = data.sampleReader.prepare(offset);
                if (!prepResult.success) {
                    listener.onError(prepResult.error);
                } else {
                    data.sampleReader.refill();
                }
                // onDone runs after a failed prepare too, once the error has been reported.
                onDone.run();
            }
        });

    }
    @Override
    public final long adjustSeekTime(long requestedTimeUs) {
        // Runs on the caller's thread without posting, so it requires start's callback to have
        // created the demuxer and parse to have built the video track.
        return data.demuxer.adjustSeekTime(requestedTimeUs);
    }
}

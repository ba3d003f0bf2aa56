package com.elvovia.ad.audio.codec;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.os.Build;

import com.elvovia.ad.internal.dispatch.Callback;
import com.elvovia.ad.internal.dispatch.HandlerQueue;
import com.elvovia.ad.media.extractor.AudioChunk;
import com.elvovia.ad.media.extractor.Extractor;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Every Callback posted here runs on this HandlerQueue's thread with the shared CodecState, so
 * state changes need no locking as long as they stay inside posted callbacks.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class MediaCodecAudioPlayer extends HandlerQueue<CodecState> {
    final Extractor source;

    static final String logTag = "com.elvovia.ad.a.k.a.a.a";

    public MediaCodecAudioPlayer(Thread.UncaughtExceptionHandler exceptionHandler,
                                 long queueUs, Extractor source) {
        super("com.elvovia.ad.MediaCodecAudio", new CodecState(queueUs), exceptionHandler);
        this.source = source;
    }

    /**
     * Posted at the front of the queue so it runs before any pending feed or drain; the codec is
     * flushed but kept, and only the audio track is released.
     */
    public final void stopAsync(final Runnable onDone) {
        postAtFrontOfQueue(new Callback<CodecState>() {
            @Override
            public final void onResult(CodecState ctx) {
                releaseAudioTrack(ctx);
                if (ctx.codec != null) {
                    ctx.codec.flush();
                    ctx.endQueued = false;
                }
                onDone.run();
            }
        });
    }

    /**
     * Without a seek, queued chunks survive the flush and are fed again; on a seek they are
     * dropped because their timestamps no longer follow the new position, and the end of the
     * stream is ahead again.
     */
    public final void flushAsync(final boolean isSeek, final Runnable onDone) {
        post(new Callback<CodecState>() {
            @Override
            public final void onResult(final CodecState ctx) {
                if (ctx.codec != null) {
                    ctx.codec.flush();
                    ctx.endQueued = false;
                    if (isSeek) {
                        ctx.queue.clear();
                        ctx.endOfStream = false;
                    }
                }
                onDone.run();
            }
        });
    }

    // Moves queued chunks into free codec input buffers, then hands the state to onDone.
    public final void feedCodecInput(final Callback<CodecState> onDone) {
        post(new Callback<CodecState>() {
            @Override
            public final void onResult(final CodecState ctx) {
                if (ctx.codec != null) {
                    fillQueue(ctx);
                    while (!ctx.queue.isEmpty()) {
                        int inIndex = ctx.codec.dequeueInputBuffer(0);
                        // Stops feeding as soon as the codec has no free input buffer; the
                        // remaining chunks stay queued for the next pass.
                        if (inIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                            break;
                        }
                        AudioChunk chunk = ctx.queue.pollFirst();
                        ByteBuffer inputBuf = ctx.codec.getInputBuffers()[inIndex];
                        ((Buffer) inputBuf).rewind();
                        inputBuf.put(chunk.data, chunk.offset, chunk.size);
                        ((Buffer) inputBuf).rewind();
                        // The last sample carries the end-of-stream flag, so the codec gives
                        // out all its output and then flags its own end.
                        ctx.codec.queueInputBuffer(inIndex, 0, chunk.size, chunk.timeUs,
                                chunk.endOfStream ? chunk.flags | MediaCodec.BUFFER_FLAG_END_OF_STREAM : chunk.flags);
                        ctx.endQueued |= chunk.endOfStream;
                    }
                }
                onDone.onResult(ctx);
            }
        });
    }

    /**
     * Pulls from the source until the state reports full or the source returns null, which means
     * nothing is ready yet.
     */
    final void fillQueue(CodecState ctx) {
        while (!ctx.isFull()) {
            AudioChunk chunk = source.dequeueAudioSample();
            if (chunk == null) {
                break;
            }
            enqueueChunk(ctx, chunk);
        }
    }

    /**
     * Assumes pendingDrain is set; a null value here throws when run.
     */
    final void fillAndRun(CodecState ctx) {
        fillQueue(ctx);
        Runnable pendingDrain = ctx.pendingDrain;
        ctx.pendingDrain = null;
        pendingDrain.run();
    }

    private static void enqueueChunk(CodecState ctx, AudioChunk chunk) {
        ctx.queue.addLast(chunk);
        // Once an end-of-stream chunk is queued the flag stays set, which lets the drain loop
        // finish when output runs dry after a flush dropped the end from the codec.
        if (chunk.endOfStream) {
            ctx.endOfStream = true;
        }
    }

    static void releaseAudioTrack(CodecState ctx) {
        if (ctx.audioTrack != null) {
            ctx.audioTrack.stop();
            ctx.audioTrack.release();
            ctx.audioTrack = null;
        }
    }

}

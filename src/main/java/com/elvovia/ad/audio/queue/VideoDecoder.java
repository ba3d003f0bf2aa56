package com.elvovia.ad.audio.queue;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.os.Build;

import com.elvovia.ad.internal.dispatch.Callback;
import com.elvovia.ad.internal.dispatch.HandlerQueue;
import com.elvovia.ad.media.extractor.AudioChunk;
import com.elvovia.ad.media.extractor.Extractor;

import java.nio.ByteBuffer;

// Wraps a single MediaCodec for video decoding: pulls samples from the extractor,
// queues them to the codec (converting from AVCC to Annex B), and releases decoded
// output buffers at the requested presentation times.
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class VideoDecoder extends HandlerQueue<DecoderState> {

    static final String TAG = "com.elvovia.ad.a.k.a.b.b";

    final Extractor sampleSource;

    public VideoDecoder(final Thread.UncaughtExceptionHandler uncaughtExceptionHandler,
                        long windowUs, Extractor sampleSource) {
        super("com.elvovia.ad.MediaCodecVideo", new DecoderState(windowUs),
                uncaughtExceptionHandler);
        this.sampleSource = sampleSource;
    }

    /**
     * Rewrites length-prefixed NAL units as start-code-prefixed units, writing target from its
     * start. It stops at the first length that is negative, runs past the input, or does not fit
     * in target, and drops the rest. It returns the bytes written and leaves target at position 0
     * with its limit at that count. Example: 00 00 00 05 plus 5 payload bytes becomes 00 00 00 01
     * plus the same 5 bytes, 9 bytes in all.
     */
    private static int copyToAnnexB(ByteBuffer target, AudioChunk sample) {
        // Replace each 4-byte NAL unit length prefix with the Annex B start code.
        ByteBuffer input = ByteBuffer.wrap(sample.data, sample.offset, sample.size);

        target.rewind();

        // Fewer than 4 trailing bytes cannot hold a length, so they are ignored.
        while (input.remaining() >= 4) {
            int length = input.getInt();
            if (length < 0 || length > input.remaining() || target.remaining() < 4 + length) {
                break;
            }
            target.put(new byte[]{0, 0, 0, 1});
            target.put(input.array(), input.position(), length);
            input.position(input.position() + length);
        }
        int end = target.position();
        target.position(0);
        target.limit(end);

        return end;
    }

    /**
     * Moves the oldest pending sample into the submitted samples and queues it to the codec;
     * frames must have a pending sample. queuedTimeUs is later compared with the output time to
     * decide whether to request more input.
     */
    static void queueInput(DecoderState state, int inputIndex) {
        ByteBuffer dst = state.codec.getInputBuffers()[inputIndex];
        AudioChunk sample = state.frames.pollPending();
        int size = copyToAnnexB(dst, sample);

        state.codec.queueInputBuffer(inputIndex, 0, size, sample.timeUs, sample.flags);
        state.queuedTimeUs = sample.timeUs;
    }

    public interface ReleaseCallback {
        // codecHasReleased: whether a codec object was actually released.
        void onReleased(boolean codecHasReleased);
    }

    /**
     * Pulls samples until input has ended, the pending samples span more than the window, or the
     * extractor has none ready (null).
     */
    final void feedSamples(final DecoderState state) {
        while (!state.inputEos && !state.frames.isFull()) {
            AudioChunk chunk = sampleSource.dequeueVideoSample();
            if (chunk == null) {
                break;
            }
            state.frames.enqueue(chunk);
            if (chunk.endOfStream) {
                state.inputEos = true;
            }
        }
    }

    final void fillInputBuffers(final DecoderState state) {
        feedSamples(state);
        while (state.frames.hasPending()) {
            // A timeout of 0 does not block; the loop stops as soon as the codec has no free input
            // buffer.
            int inputIndex = state.codec.dequeueInputBuffer(0);
            if (inputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                break;
            }
            queueInput(state, inputIndex);
        }
    }

    static void runPendingSeek(DecoderState state) {
        if (state.pendingSeek != null) {
            state.pendingSeek.run();
            state.pendingSeek = null;
        }
    }

    // Decodes until the first frame at or after the seek target is rendered, then runs the
    // pending seek callback.
    static void decodeToSeekTarget(VideoDecoder decoder, DecoderState state) {
        if (state.codec == null) {
            // The codec has not been created yet; complete the pending seek right away.
            runPendingSeek(state);
            return;
        }
        // Each pass queues one input or drops one early output, then starts again with the retry
        // count reset.
        while (true) {
            // Counts consecutive output polls that returned no buffer.
            int retries = 0;
            while (true) {
                if (state.frames.hasPending()) {
                    int inputIndex = state.codec.dequeueInputBuffer(0);
                    if (inputIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                        queueInput(state, inputIndex);
                        break;
                    }
                } else if (!state.inputEos) {
                    AudioChunk sample = decoder.sampleSource.dequeueVideoSample();
                    if (sample != null) {
                        state.frames.enqueue(sample);
                        if (sample.endOfStream) {
                            state.inputEos = true;
                        }
                        continue;
                    }
                }

                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                // Waits up to 10 ms per poll. After six empty polls in a row it returns with
                // pendingSeek still set, so a later DrainCallback resumes the seek.
                int outputBufferIndex = state.codec.dequeueOutputBuffer(bufferInfo, 10_000);
                if (outputBufferIndex < 0) {
                    if (retries >= 5) {
                        return;
                    }
                    retries++;
                    continue;
                }
                // Frames before the target are decoded but not rendered.
                if (bufferInfo.presentationTimeUs < state.seekTargetUs) {
                    state.codec.releaseOutputBuffer(outputBufferIndex, false);
                    state.frames.discardBefore(bufferInfo.presentationTimeUs);
                    break;
                }
                state.codec.releaseOutputBuffer(outputBufferIndex, true);
                state.position = bufferInfo.presentationTimeUs;
                state.lastOutputTimeUs = bufferInfo.presentationTimeUs;
                state.frames.discardBefore(state.lastOutputTimeUs);
                // Rebasing here makes OutputCallback time later frames from the frame shown after
                // the seek.
                state.baseTimeUs = state.position;
                runPendingSeek(state);
                return;
            }
        }
    }

    /**
     * Runs after tasks already queued on the decoder thread, and rebases output timing on the
     * current position before running the callback.
     */
    public final void postCallback(final Runnable postCallback) {
        post(new Callback<DecoderState>() {
            @Override
            public final void onResult(DecoderState state) {
                state.baseTimeUs = state.position;
                postCallback.run();
            }
        });
    }

}

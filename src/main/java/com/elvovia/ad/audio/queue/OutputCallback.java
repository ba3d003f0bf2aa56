package com.elvovia.ad.audio.queue;

import android.media.MediaCodec;

import com.elvovia.ad.internal.dispatch.Callback;
import com.elvovia.ad.media.extractor.InputRequester;

// release the output buffer at the right time and possibly request new input
public final class OutputCallback implements Callback<DecoderState> {
    final VideoDecoder decoder;
    final VideoDecoder.ReleaseCallback releaseCallback;
    final InputRequester requester;
    final long offsetUs;  // how far ahead from the current position we want to output
    final int position;

    public OutputCallback(VideoDecoder decoder, VideoDecoder.ReleaseCallback releaseCallback,
                          InputRequester requester, long offsetUs, int position) {
        this.decoder = decoder;
        this.releaseCallback = releaseCallback;
        this.requester = requester;
        this.offsetUs = offsetUs;
        this.position = position;
    }

    @Override
    public final void onResult(DecoderState state) {
        // Pending frames with a presentation time earlier than this are due. Example: base
        // 1,000,000 plus offset 33,000 gives 1,033,000.
        long outputTimeUs = state.baseTimeUs + offsetUs;
        // With no codec, releaseCallback is still called, with false.
        if (state.codec == null) {
            releaseCodec(state);
            return;
        }
        boolean reachedEndOfStream = false;
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        int outputBufferIndex = state.codec.dequeueOutputBuffer(bufferInfo, 0);
        if (outputBufferIndex >= 0) {
            // At most one output is dequeued per call, without waiting, and each one posts a
            // separate input refill task.
            state.pendingOutputs.add(new DecoderState.PendingOutput(outputBufferIndex, bufferInfo));
            // Queue more input in a separate task.
            decoder.post(new Callback<DecoderState>() {
                @Override
                public void onResult(DecoderState state) {
                    if (state.codec != null) {
                        decoder.fillInputBuffers(state);
                    }
                }
            });
        } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            // Earlier buffer indexes are no longer valid once the output buffers change, so
            // pending indexes are dropped.
            state.pendingOutputs.clear();
        }

        // End of stream once input has ended, every sample has gone to the codec and no pending
        // output carries data; the end-of-stream buffer has size 0.
        if (state.inputEos && !state.frames.hasPending()) {
            if (state.pendingOutputs.isEmpty() || state.pendingOutputs.peek().info.size <= 0) {
                reachedEndOfStream = true;
            }
        }
        releaseNextOutput(state, outputTimeUs);
        if (reachedEndOfStream) {
            // The position reported at the end is the constructor's position, not the last frame's
            // time.
            state.position = position;
            releaseCodec(state);
            return;
        }

        // Requests more data only when nothing is waiting to render and the last queued sample is
        // earlier than the due time; after the input's end, only while samples wait for the codec.
        if ((!state.inputEos || state.frames.hasPending()) && state.pendingOutputs.isEmpty() && (state.queuedTimeUs < outputTimeUs)) {
            requester.request();
        }
    }

    /**
     * releaseCallback is always called; its argument is true only if this call released a codec.
     */
    private void releaseCodec(DecoderState state) {
        boolean releasedNew = false;
        if (state.codec != null) {
            releasedNew = true;
            state.codec.stop();
            state.codec.release();
            state.codec = null;
        }
        releaseCallback.onReleased(releasedNew);
    }

    // Renders the oldest pending output if it is due before outputTimeUs.
    private static void releaseNextOutput(DecoderState state, long outputTimeUs) {
        if (!state.pendingOutputs.isEmpty()) {
            DecoderState.PendingOutput pendingOutput = state.pendingOutputs.peek();
            // After input ends, an empty buffer stays queued so the end-of-stream check in onResult
            // still finds it.
            if ((!state.inputEos || pendingOutput.info.size > 0)
                    && pendingOutput.info.presentationTimeUs < outputTimeUs) {
                DecoderState.PendingOutput actualOutput = state.pendingOutputs.remove();
                state.codec.releaseOutputBuffer(actualOutput.index, true);
                state.position = pendingOutput.info.presentationTimeUs;
                state.lastOutputTimeUs = pendingOutput.info.presentationTimeUs;
                state.frames.discardBefore(state.lastOutputTimeUs);
            }
        }
    }
}

package com.elvovia.ad.audio.codec;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;

import com.elvovia.ad.internal.dispatch.Callback;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * One pass of the output loop: it may build a track, pulls at most one output buffer, then posts a
 * retry that feeds input and drains again.
 */
final class DrainCallback implements Callback<CodecState> {
    final MediaCodecAudioPlayer player;
    final boolean hadTrack;

    DrainCallback(MediaCodecAudioPlayer player, boolean hadTrack) {
        this.player = player;
        this.hadTrack = hadTrack;
    }

    @Override
    public final void onResult(CodecState ctx) {
        if (ctx.codec != null) {
            boolean trackCreated = false;
            if (ctx.audioTrack == null) {
                // A track was already created in this drain loop and has been released since.
                if (hadTrack) {
                    // A set hadTrack flag with no track means the track was released elsewhere, so
                    // the loop ends instead of building a new one.
                    return;
                }
                MediaCodecAudioPlayer.releaseAudioTrack(ctx);
                MediaFormat format = ctx.codec.getOutputFormat();
                // Before API 24 (N), or when the format has no encoding key, 16-bit PCM is
                // assumed.
                int pcmEncoding = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                        && format.containsKey(MediaFormat.KEY_PCM_ENCODING)
                ) ? format.getInteger(MediaFormat.KEY_PCM_ENCODING) :
                        AudioFormat.ENCODING_PCM_16BIT;
                int channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                int channelConfig;
                switch (channelCount) {
                    case 1:
                        channelConfig = AudioFormat.CHANNEL_OUT_MONO;
                        break;
                    case 2:
                        channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
                        break;
                    // More than two channels take the speaker positions of their layout.
                    default:
                        channelConfig = surroundChannels(channelCount);
                }
                int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                int minBufferSize = AudioTrack.getMinBufferSize(
                        sampleRate,
                        channelConfig,
                        pcmEncoding);
                ctx.audioTrack = new AudioTrack(
                        AudioManager.STREAM_MUSIC,
                        sampleRate,
                        channelConfig,
                        pcmEncoding,
                        minBufferSize,
                        AudioTrack.MODE_STREAM);
                ctx.audioTrack.play();
                // Marks that a track was made in this pass; it becomes the hadTrack flag of later
                // passes.
                trackCreated = true;
            }
            final Callback<CodecState> onDone = new ReleaseOnEndCallback(this);
            final AudioTrack output = ctx.audioTrack;
            final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // A zero timeout keeps the handler thread from blocking; an empty result just
            // reschedules.
            int outIndex = ctx.codec.dequeueOutputBuffer(info, 0);
            switch (outIndex) {
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    break;
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    // A format change replaces the track with one that matches the new sample
                    // rate, channels and encoding.
                    MediaCodecAudioPlayer.releaseAudioTrack(ctx);
                    MediaFormat format = ctx.codec.getOutputFormat();
                    int pcmEncoding = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                            && format.containsKey(MediaFormat.KEY_PCM_ENCODING)
                    ) ? format.getInteger(MediaFormat.KEY_PCM_ENCODING) :
                            AudioFormat.ENCODING_PCM_16BIT;
                    int channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    int channelConfig;
                    switch (channelCount) {
                        case 1:
                            channelConfig = AudioFormat.CHANNEL_OUT_MONO;
                            break;
                        case 2:
                            channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
                            break;
                        default:
                            channelConfig = surroundChannels(channelCount);
                    }
                    int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    int minBufferSize = AudioTrack.getMinBufferSize(
                            sampleRate,
                            channelConfig,
                            pcmEncoding);
                    ctx.audioTrack = new AudioTrack(
                            AudioManager.STREAM_MUSIC,
                            sampleRate,
                            channelConfig,
                            pcmEncoding,
                            minBufferSize,
                            AudioTrack.MODE_STREAM);
                    ctx.audioTrack.play();
                    trackCreated = true;
                    break;
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    // No output, no sample left to give and no end queued in the codec (a flush
                    // dropped it) means playback is done, so the codec is torn down and the loop
                    // ends.
                    if (ctx.endOfStream && ctx.queue.isEmpty() && !ctx.endQueued) {
                        onDone.onResult(ctx);
                        return;
                    }
                    break;
                default:
                    // Output arriving while no track exists is left in the codec and not released.
                    if (outIndex >= 0 && output != null) {
                        ByteBuffer[] buffers = ctx.codec.getOutputBuffers();
                        ByteBuffer buffer = buffers[outIndex];
                        ((Buffer) buffer).position(info.offset);
                        byte[] data = new byte[info.size];
                        buffer.get(data, 0, info.size);
                        output.write(data, 0, data.length);
                        ctx.codec.releaseOutputBuffer(outIndex, /* render= */ false);
                        // The buffer with the end-of-stream flag is the last output and ends the
                        // loop.
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            onDone.onResult(ctx);
                            return;
                        }
                    }
            }
            // The hadTrack flag only ever turns on: once any pass made a track, every later pass
            // carries it.
            player.post(new DrainRetryCallback(this, trackCreated));
        }
    }

    // The speaker positions for three to eight channels in the decoder's order; mono otherwise.
    private static int surroundChannels(int channelCount) {
        switch (channelCount) {
            case 3:
                return AudioFormat.CHANNEL_OUT_STEREO | AudioFormat.CHANNEL_OUT_FRONT_CENTER;
            case 4:
                return AudioFormat.CHANNEL_OUT_QUAD;
            case 5:
                return AudioFormat.CHANNEL_OUT_QUAD | AudioFormat.CHANNEL_OUT_FRONT_CENTER;
            case 6:
                return AudioFormat.CHANNEL_OUT_5POINT1;
            case 7:
                return AudioFormat.CHANNEL_OUT_5POINT1 | AudioFormat.CHANNEL_OUT_BACK_CENTER;
            case 8:
                return AudioFormat.CHANNEL_OUT_7POINT1_SURROUND;
            default:
                return AudioFormat.CHANNEL_OUT_MONO;
        }
    }
}

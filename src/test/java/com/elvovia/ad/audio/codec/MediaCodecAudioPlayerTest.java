/*
 * Runs MediaCodecAudioPlayer against Robolectric's shadow decoder and AudioTrack. The decoder
 * hands out output only at every other poll, and it swallows the first sample. The test configures
 * the player, checks that it has a codec, starts it, and waits until it drops the codec. It then
 * checks that every decoded byte reached the track, that the channel count set on the format was
 * used, and that no error was reported.
 */
package com.elvovia.ad.audio.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.elvovia.ad.media.extractor.MediaCodecExtractor;
import com.elvovia.ad.media.extractor.MediaCodecExtractorTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
public class MediaCodecAudioPlayerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A device's decoder that has output ready only at every other poll. */
    @Implements(MediaCodec.class)
    public static class SlowMediaCodec extends ShadowMediaCodec {
        /**
         * Starts false and flips on every poll, so the 1st, 3rd and 5th polls reach the real queue
         * and the 2nd, 4th and so on report INFO_TRY_AGAIN_LATER.
         */
        boolean ready;

        @Implementation
        @Override
        protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
            ready = !ready;
            // The player has to keep polling through these empty answers to drain every buffer.
            return ready ? super.native_dequeueOutputBuffer(info, timeoutUs) : MediaCodec.INFO_TRY_AGAIN_LATER;
        }
    }

    @Test
    @Config(shadows = SlowMediaCodec.class)
    public void writesTheDecodedSamplesAndTearsDownAtTheEnd() throws Exception {
        // The codec "decodes" each sample to its own bytes, but the first to an empty buffer.
        AtomicInteger first = new AtomicInteger(-1);
        // compareAndSet succeeds only for the first sample: it stores that sample's size in first,
        // and in.limit(in.position()) makes the buffer empty, so nothing is put. Every later
        // sample is copied whole, which is why 2180 - first bytes are expected.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(1024, 1024,
                (in, out) -> out.put(first.compareAndSet(-1, in.remaining()) ? in.limit(in.position()) : in)));
        AtomicInteger written = new AtomicInteger();
        List<Integer> channels = Collections.synchronizedList(new ArrayList<Integer>());
        // Each write to any AudioTrack adds its byte count and records the track's channel count.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            written.addAndGet(data.length);
            channels.add(format.getChannelCount());
        });
        List<String> events = Collections.synchronizedList(new ArrayList<String>());
        MediaFormat[] formats = new MediaFormat[2];
        MediaCodecExtractor extractor =
                MediaCodecExtractorTest.start(folder.getRoot(), Integer.MAX_VALUE, events, formats);
        // The extractor is read to its end before the player is built, so every sample is already
        // waiting for the decoder.
        MediaCodecExtractorTest.readToEnd(extractor);
        // formats[1] is the format given to the audio decoder; forcing 8 channels lets the test
        // check that the track follows the format.
        formats[1].setInteger(MediaFormat.KEY_CHANNEL_COUNT, 8);
        MediaCodecAudioPlayer player =
                new MediaCodecAudioPlayer((thread, e) -> events.add(e.toString()), 3_000_000L, extractor);
        player.start();
        player.post(new DecoderConfigCallback(formats[1], error -> events.add(error.toString())));
        CountDownLatch started = new CountDownLatch(1);
        // Posted after the config callback, so it checks that configuring created a codec and
        // releases the latch once earlier tasks have run.
        player.post(ctx -> {
            assertTrue(ctx.codec != null);
            started.countDown();
        });
        player.post(new StartCallback(player));
        assertTrue(started.await(10, TimeUnit.SECONDS));
        // The player sets codec to null when it tears down at the end of the stream.
        MediaCodecExtractorTest.await(() -> player.data.codec == null);
        // The 17 AAC samples of small.mp4 hold 2180 bytes, played on a 7.1 track.
        assertEquals(2180 - first.get(), written.get());
        assertEquals(8, (int) channels.get(0));
        assertNull(player.data.audioTrack);
        // Only the extractor's "tracks 2000" line is present, so neither the thread handler nor
        // the config callback reported an error.
        assertEquals(Arrays.asList("tracks 2000"), events);
        player.release();
        extractor.release();
    }
}

/*
 * Drives VideoDecoder through its posted callbacks against a shadow AVC decoder, which copies
 * every input it gets and records it in inputs. setUp reads the whole test movie through the
 * extractor and configures the decoder onto a surface. Each test then posts work and calls sync to
 * wait until the decoder thread has run it. The tests cover feeding and timed rendering, seeking,
 * rewriting length prefixes into start codes, and how FrameQueue drops samples before a key frame.
 */
package com.elvovia.ad.audio.queue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import com.elvovia.ad.media.extractor.AudioChunk;
import com.elvovia.ad.media.extractor.MediaCodecExtractor;
import com.elvovia.ad.media.extractor.MediaCodecExtractorTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
public class VideoDecoderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Shared by the extractor, the decoder's error handler and the callbacks, so the order of
     * entries shows the order of the steps.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    // What the codec was given, input by input.
    final List<byte[]> inputs = Collections.synchronizedList(new ArrayList<byte[]>());
    /**
     * Filled by MediaCodecExtractorTest.start; formats[0] is the video format passed to the
     * decoder.
     */
    final MediaFormat[] formats = new MediaFormat[2];
    MediaCodecExtractor extractor;
    VideoDecoder decoder;

    @Before
    public void setUp() throws Exception {
        // The codec copies each input's remaining bytes to its output unchanged, so inputs shows
        // exactly what the decoder queued.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(2048, 2048, (in, out) -> {
                    byte[] input = new byte[in.remaining()];
                    in.get(input);
                    inputs.add(input);
                    out.put(input);
                }));
        extractor = MediaCodecExtractorTest.start(folder.getRoot(), Integer.MAX_VALUE, events, formats);
        MediaCodecExtractorTest.readToEnd(extractor);
        // 300_000 µs is the window that the first test's comment says fills at the fifth frame.
        decoder = new VideoDecoder((thread, e) -> events.add(e.toString()), 300_000L, extractor);
        decoder.start();
        // Configures on a surface built from a fresh SurfaceTexture; "configured" is logged once
        // this is done, after the extractor's "tracks 2000".
        decoder.post(new DecoderConfigCallback(decoder, formats[0], error -> events.add(error.toString()),
                new Surface(new SurfaceTexture(0)), () -> events.add("configured")));
    }

    @After
    public void release() {
        // Releases the decoder before the extractor it reads from.
        decoder.release();
        extractor.release();
    }

    /**
     * Posts a no-op and waits up to 10 s for it to run, so every task posted earlier has run, as
     * long as tasks run in posting order.
     */
    void sync() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        decoder.post(state -> done.countDown());
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void feedsRendersWhenDueAndSeeks() throws Exception {
        // The window of 300 ms fills at the fifth frame; the codec takes them all.
        decoder.post(new PendingDrainCallback(decoder, () -> events.add("fed")));
        decoder.post(new DrainCallback(decoder));
        // The first poll gives the format change, the second frame 0, due before 50 ms, the third
        // frame 100 ms, not yet due.
        for (int i = 0; i < 3; i++) {
            // Three identical polls, so each one gets the next result described in the comment
            // above.
            decoder.post(new OutputCallback(decoder, released -> events.add("released"),
                    () -> events.add("requested"), 50_000L, 0));
        }
        sync();
        assertEquals(Arrays.asList("tracks 2000", "configured", "fed"), events);
        DecoderState state = decoder.data;
        // Frame 100 ms is still waiting to be shown, and lastOutputTimeUs of 0 shows that frame 0
        // was the last one output.
        assertEquals(1, state.pendingOutputs.size());
        assertEquals(100_000L, state.pendingOutputs.peek().info.presentationTimeUs);
        assertEquals(0L, state.lastOutputTimeUs);
        byte[] firstFrame = inputs.get(0);
        // The first frame arrives with its 4-byte length prefix already rewritten to the 0,0,0,1
        // start code.
        assertEquals(1161, firstFrame.length);
        assertArrayEquals(new byte[]{0, 0, 0, 1}, Arrays.copyOf(firstFrame, 4));

        // Seeking to 700 ms moves both the position and the base time to that value.
        decoder.post(new SeekCallback(decoder, 700_000L, () -> events.add("seeked")));
        sync();
        assertEquals("seeked", events.get(3));
        assertEquals(700_000L, state.position);
        assertEquals(700_000L, state.baseTimeUs);
    }

    @Test
    public void rewritesLengthPrefixesToStartCodes() throws Exception {
        // Runs on the decoder thread, so the chunks are put straight into the frame queue without
        // the extractor.
        decoder.post(state -> {
            // The example of copyToAnnexB's comment, then a length of 9 with 5 bytes behind it.
            state.frames.enqueue(new AudioChunk(new byte[]{0, 0, 0, 5, 1, 2, 3, 4, 5}, 0, 9, 0, 0, false));
            // Its prefix claims 9 bytes but only 5 follow; the assertion below shows this input is
            // queued with no bytes.
            state.frames.enqueue(new AudioChunk(new byte[]{0, 0, 0, 9, 1, 2, 3, 4, 5}, 0, 9, 1, 0, false));
        });
        decoder.post(new DrainInputCallback(decoder, () -> events.add("queued")));
        sync();
        assertEquals(Arrays.asList("tracks 2000", "configured", "queued"), events);
        assertArrayEquals(new byte[]{0, 0, 0, 1, 1, 2, 3, 4, 5}, inputs.get(0));
        assertEquals(0, inputs.get(1).length);
    }

    @Test
    public void frameQueueDiscardsBeforeTheLatestKeyFrameOnceOutputReachesIt() {
        // Each chunk is enqueued and then moved by pollPending, so all four end up in
        // submittedSamples; with flags set only where timeUs % 2_000_000 == 0, the key frames are
        // 0 and 2_000_000.
        FrameQueue frames = new FrameQueue(1_000_000L);
        for (long timeUs : new long[]{0, 1_000_000, 2_000_000, 2_033_000}) {
            int flags = timeUs % 2_000_000 == 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
            frames.enqueue(new AudioChunk(new byte[0], 0, 0, timeUs, flags, false));
            frames.pollPending();
        }
        // At 1.5 s output has not yet reached the key frame at 2 s, so all four samples are kept.
        frames.discardBefore(1_500_000);
        assertEquals(4, frames.submittedSamples.size());
        // At 2.033 s the key frame at 2 s has been passed, so 0 and 1_000_000 are dropped, leaving
        // 2_000_000 and 2_033_000.
        frames.discardBefore(2_033_000);
        assertEquals(2, frames.submittedSamples.size());
        assertEquals(2_000_000L, frames.submittedSamples.peekFirst().timeUs);
    }
}

/*
 * Feeds MediaCodecExtractor the bundled small.mp4, whole or cut short. It checks the track formats
 * and duration reported, the video and audio samples queued, seeking to a sync sample, and how cut
 * files stop. Callbacks and uncaught throwables become strings in events, so an unexpected error
 * shows up in the event assertions. readToEnd is the barrier each test passes before dequeuing
 * samples, and the last extractor started is released after each test.
 */
package com.elvovia.ad.media.extractor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import com.elvovia.ad.internal.ErrorInfo;
import com.elvovia.ad.internal.codec.CodecFactory;
import com.elvovia.ad.internal.environment.AdEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * small.mp4: H.264 64x48 at 10 fps with a key frame every 5 frames, AAC mono 8 kHz, 2 s, moov
 * (bytes 32 to 1772) before mdat; its video samples as ffprobe -show_packets lists them.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaCodecExtractorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Synchronized because the listener and the uncaught-exception handler can add from extractor
     * threads while the test thread reads.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Filled by onTracksAvailable: index 0 holds the video format, index 1 the audio one.
     */
    final MediaFormat[] formats = new MediaFormat[2];
    MediaCodecExtractor extractor;

    /**
     * Starts an extractor over the first length bytes of small.mp4: its tracks, errors and uncaught
     * throwables go to events, the video and audio formats to formats.
     */
    public static MediaCodecExtractor start(File folder, int length, final List<String> events,
                                            final MediaFormat[] formats) throws Exception {
        byte[] movie;
        try (InputStream in = MediaCodecExtractorTest.class.getResourceAsStream("small.mp4")) {
            movie = in.readAllBytes();
        }
        File file = new File(folder, "movie.mp4");
        // Math.min lets Integer.MAX_VALUE write the whole movie, while a smaller length writes a
        // truncated copy.
        Files.write(file.toPath(), Arrays.copyOf(movie, Math.min(length, movie.length)));
        AdEnvironment environment = new AdEnvironment(folder);
        // Any throwable escaping the extractor's threads becomes an event, so event assertions
        // also catch crashes.
        MediaCodecExtractor extractor = new MediaCodecExtractor((thread, e) -> events.add(e.toString()),
                environment, new CodecFactory(file, environment), null, null,
                new Extractor.ExtractorListener() {
                    @Override
                    public void onTracksAvailable(int durationMs, MediaFormat video, MediaFormat audio) {
                        formats[0] = video;
                        formats[1] = audio;
                        events.add("tracks " + durationMs);
                    }

                    @Override
                    public void onError(ErrorInfo errorInfo) {
                        events.add(errorInfo.toString());
                    }

                    @Override
                    public void onVideoSampleAvailable() {
                    }

                    @Override
                    public void onAudioSampleAvailable() {
                    }
                });
        extractor.start();
        return extractor;
    }

    void start(int length) throws Exception {
        extractor = start(folder.getRoot(), length, events, formats);
    }

    @After
    public void release() {
        // Releases whichever extractor start assigned last; cutFilesStop releases its first one
        // itself.
        extractor.release();
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 5 ms and fails the test once ten seconds have passed.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline);
            Thread.sleep(5);
        }
    }

    /**
     * Waits until the byte source has read to the end of the file and the extractor has queued
     * what it read.
     */
    public static void readToEnd(MediaCodecExtractor extractor) throws InterruptedException {
        // The sample reader is checked for null before its ended flag, since it is not present
        // from the start.
        await(() -> extractor.data.sampleReader != null
                && ((CodecSampleReader) extractor.data.sampleReader).ended);
        CountDownLatch done = new CountDownLatch(1);
        extractor.post(data -> done.countDown());
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    List<AudioChunk> videoSamples() {
        List<AudioChunk> samples = new ArrayList<>();
        // Drains the video queue until dequeueVideoSample returns null, so a later call returns
        // only samples queued since.
        for (AudioChunk sample; (sample = extractor.dequeueVideoSample()) != null; ) {
            samples.add(sample);
        }
        return samples;
    }

    static byte[] bytes(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.remaining()];
        // Reads through a duplicate, so the format's buffer keeps its position and can be read
        // again.
        buffer.duplicate().get(bytes);
        return bytes;
    }

    @Test
    public void tracksFormatsAndDuration() throws Exception {
        start(Integer.MAX_VALUE);
        readToEnd(extractor);
        // 2000 ms matches the 2 s file, and no error or throwable was recorded.
        assertEquals(Arrays.asList("tracks 2000"), events);
        MediaFormat videoFormat = formats[0];
        MediaFormat audioFormat = formats[1];
        assertEquals("video/avc", videoFormat.getString(MediaFormat.KEY_MIME));
        assertEquals(64, videoFormat.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(48, videoFormat.getInteger(MediaFormat.KEY_HEIGHT));
        byte[] sps = bytes(videoFormat.getByteBuffer("csd-0"));
        assertEquals(27, sps.length);
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x67, 0x42, (byte) 0xc0, 0x0a}, Arrays.copyOf(sps, 8));
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x68, (byte) 0xcb, (byte) 0x8c, (byte) 0xb2},
                bytes(videoFormat.getByteBuffer("csd-1")));
        assertEquals("audio/mp4a-latm", audioFormat.getString(MediaFormat.KEY_MIME));
        assertEquals(8000, audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE));
        assertEquals(1, audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
        assertArrayEquals(new byte[]{0x15, (byte) 0x88, 0x56, (byte) 0xe5, 0},
                bytes(audioFormat.getByteBuffer("csd-0")));
    }

    @Test
    public void samplesAsFfprobeListsThem() throws Exception {
        start(Integer.MAX_VALUE);
        readToEnd(extractor);
        List<AudioChunk> samples = videoSamples();
        // 2 s at 10 fps gives 20 video samples; only the last, index 19, is flagged as end of
        // stream.
        assertEquals(20, samples.size());
        // Sizes of the first seven video samples. At 10 fps, sample i starts at i * 100000 us, and
        // with a key frame every 5 frames, samples 0 and 5 are key frames.
        int[] sizes = {1161, 21, 58, 85, 78, 577, 35};
        for (int i = 0; i < sizes.length; i++) {
            AudioChunk sample = samples.get(i);
            assertEquals(sizes[i], sample.size);
            assertEquals(i * 100_000L, sample.timeUs);
            assertEquals(i % 5 == 0, sample.isKeyFrame());
            assertFalse(sample.endOfStream);
        }
        assertTrue(samples.get(19).endOfStream);
        int audioSamples = 0;
        for (AudioChunk sample; (sample = extractor.dequeueAudioSample()) != null; audioSamples++) {
            // Only the 17th and last audio sample carries end of stream.
            assertEquals(audioSamples == 16, sample.endOfStream);
        }
        assertEquals(17, audioSamples);
    }

    @Test
    public void seekLandsOnThePrecedingSyncSample() throws Exception {
        start(Integer.MAX_VALUE);
        readToEnd(extractor);
        // Key frames sit at 0, 0.5, 1.0 and 1.5 s, so 1.3 s moves back to the sync sample at 1.0
        // s.
        assertEquals(1_000_000L, extractor.adjustSeekTime(1_300_000L));
        CountDownLatch seeked = new CountDownLatch(1);
        extractor.seekTo(1_300_000L, seeked::countDown);
        assertTrue(seeked.await(10, TimeUnit.SECONDS));
        readToEnd(extractor);
        List<AudioChunk> samples = videoSamples();
        // Reading restarts at 1.0 s, so the ten samples from 1.0 s to 1.9 s remain, the first
        // being a 640-byte key frame.
        assertEquals(10, samples.size());
        assertEquals(1_000_000L, samples.get(0).timeUs);
        assertEquals(640, samples.get(0).size);
        assertTrue(samples.get(0).isKeyFrame());
    }

    @Test
    public void cutFilesStop() throws Exception {
        // Cut inside moov: no tracks, and the reading stops at the end of the file.
        start(1000);
        readToEnd(extractor);
        assertEquals(Collections.emptyList(), events);
        // Released here because the next start replaces the field, and the @After method releases
        // only that later extractor.
        extractor.release();
        // Cut inside mdat: the eight video samples that end before byte 5000, none of them last.
        start(5000);
        readToEnd(extractor);
        assertEquals(Arrays.asList("tracks 2000"), events);
        List<AudioChunk> samples = videoSamples();
        assertEquals(8, samples.size());
        // The eighth sample is the last one available but not the track's last, so it carries no
        // end of stream.
        assertFalse(samples.get(7).endOfStream);
    }
}

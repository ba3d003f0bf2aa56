/*
 * Drives the movie download manager through its runnables, with a Player listener that condenses
 * callbacks into "from <readPos>" markers and "finished" or "error". The tests cover four cases:
 * resuming a partial cached file, and a playing request cancelling a default download in progress.
 * They also cover a rewarded prefetch that suspends at a byte budget until a playing request
 * resumes it, and a retry after a failed download. Downloads run on their own threads while the
 * manager's handler is the main-looper one, so the tests poll with await.
 */
package com.elvovia.ad.internal.download.movie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elvovia.ad.AdType;
import com.elvovia.ad.internal.AdData;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.ResourceKey;
import com.elvovia.ad.internal.download.DownloadTestBase;
import com.elvovia.ad.internal.download.config.DownloadConfig;
import com.elvovia.ad.internal.download.handle.DownloadHandle;

import java.io.OutputStream;
import java.lang.ref.Reference;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MovieResourceCacheDownloadManagerTest extends DownloadTestBase {
    MovieResourceCacheDownloadManager manager;

    /** A player: where each run of bytes began and how each download ended. */
    static final class Player implements MovieDownloadListener {
        /**
         * Written from download callbacks and read by the test through ended, so every method
         * touching it is synchronized.
         */
        final List<String> events = new ArrayList<>();

        @Override
        public synchronized void onFinished() {
            events.add("finished");
        }

        @Override
        public synchronized void onError(DownloadError error) {
            events.add("error");
        }

        @Override
        public synchronized void onData(byte[] data, int offset, int length, int readPos) {
            // Adds a marker only when the last event isn't already one. A run of contiguous data
            // therefore appears once, with the read position of its first chunk; a later error or
            // finish lets the next data start a new run.
            if (events.isEmpty() || !events.get(events.size() - 1).startsWith("from")) {
                events.add("from " + readPos);
            }
        }

        @Override
        public boolean isActive() {
            return true;
        }

        synchronized boolean ended() {
            return events.contains("finished") || events.contains("error");
        }
    }

    @Before
    public void createManager() {
        manager = new MovieResourceCacheDownloadManager(downloader, new DownloadConfig());
        manager.handler = handler;
    }

    static AdData movie(ResourceKey key, boolean rewarded, int prefetchBytes) {
        return new AdData(new Ad("ad", AdType.MOVIE, key, List.of(key), rewarded, prefetchBytes));
    }

    MovieDownloadTask task() {
        // Each test starts from a single first ad, so the first tracked request is that ad's task.
        return manager.allRequests.get(0);
    }

    @Test
    public void playingDownloadResumesFromThePartialFileAndEndsWithTheWholeMovie() throws Exception {
        byte[] movie = creative("movie.mp4", 100000);
        ResourceKey key = key("movie.mp4");
        // Writes the first 30000 bytes to the cache path as a partial download; the player's first
        // data then starts at 30000, not 0.
        Files.write(downloader.getStatus(key).file.toPath(), Arrays.copyOf(movie, 30000));
        AdData adData = movie(key, false, 0);
        Player player = new Player();

        new StartPlayingRunnable(manager, adData, player).run();
        await(player::ended);

        assertEquals(List.of("from 30000", "finished"), player.events);
        assertArrayEquals(movie, cached(key));
        assertTrue(downloader.getStatus(key).isCached());
        Reference.reachabilityFence(adData);
    }

    @Test
    public void playingRequestCancelsADefaultDownloadInProgress() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        // Declares 20000 bytes but sends only 10000 until the gate opens, holding the default
        // download mid-transfer while the playing request arrives.
        server.server.createContext("/slow/", exchange -> {
            exchange.sendResponseHeaders(200, 20000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[10000]);
                out.flush();
                gate.await();
                out.write(new byte[10000]);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        ResourceKey slow = new ResourceKey(server.baseUrl() + "/slow/default.mp4");
        Ad prefetched = movie(slow, false, 0).ad;
        creative("movie.mp4", 50000);
        AdData playing = movie(key("movie.mp4"), false, 0);
        Player player = new Player();

        new TryDownloadAdsRunnable(manager, List.of(prefetched)).run();
        MovieDownloadTask task = task();
        // Waits for the first bytes, so the handle is captured from a download that has really
        // started.
        await(() -> task.downloadedBytes > 0);
        DownloadHandle handle = task.handle;
        new StartPlayingRunnable(manager, playing, player).run();
        gate.countDown();
        await(() -> player.ended() && downloader.getStatus(slow).isCached());

        assertTrue(handle.isCancelled());
        // Index 0 is the "from" marker. The cancelled default download still ends with all 20000
        // bytes cached, so it was run again afterwards.
        assertEquals("finished", player.events.get(1));
        assertEquals(20000, cached(slow).length);
        Reference.reachabilityFence(prefetched);
        Reference.reachabilityFence(playing);
    }

    @Test
    public void prefetchWaitsSuspendedAtTheBudgetUntilAPlayingRequest() throws Exception {
        byte[] movie = creative("movie.mp4", 200000);
        ResourceKey key = key("movie.mp4");
        AdData adData = movie(key, true, 150000);
        // With 150000 prefetch bytes asked for, the 20000 budget is what stops the prefetch; the
        // check below lets it overshoot by less than another 20000.
        manager.budgetBytes = 20000;

        new TryDownloadAdRunnable(manager, adData).run();
        MovieDownloadTask task = task();
        await(() -> task.state == MovieDownloadTask.State.SUSPENDED && manager.activeRequests.isEmpty());
        int prefetched = cached(key).length;
        assertTrue(prefetched >= 20000 && prefetched < 40000);

        Player player = new Player();
        new StartPlayingRunnable(manager, adData, player).run();
        await(player::ended);

        // Playing resumes exactly where the suspended prefetch stopped.
        assertEquals(List.of("from " + prefetched, "finished"), player.events);
        assertArrayEquals(movie, cached(key));
        Reference.reachabilityFence(adData);
    }

    @Test
    public void failedDownloadIsRetried() throws Exception {
        ResourceKey key = key("late.mp4");
        AdData adData = movie(key, false, 0);
        Player player = new Player();

        new StartPlayingRunnable(manager, adData, player).run();
        MovieDownloadTask task = task();
        await(player::ended);
        // The file appears only after the first attempt has failed. Idling 2 s of main-looper time
        // lets the retry run, which downloads from byte 0 and counts one retry.
        byte[] movie = creative("late.mp4", 30000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        await(() -> player.events.contains("finished"));

        assertEquals(List.of("error", "from 0", "finished"), player.events);
        assertEquals(1, task.retryCount);
        assertArrayEquals(movie, cached(key));
        Reference.reachabilityFence(adData);
    }
}

/*
 * Checks the auxiliary download manager. Only an ad's non-movie resources get requests, and ads
 * sharing a key are served by one request. A key that keeps failing is retried on a 30 second
 * timer and reported once, through the EventReporter log, at its tenth failure. The queue
 * runnables run directly on the test thread. The manager's handler is swapped for the main-looper
 * one, so its timers and callbacks advance only when the test idles or awaits.
 */
package com.elvovia.ad.internal.download.auxiliary;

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

import java.lang.ref.Reference;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AuxiliaryResourceCacheDownloadManagerTest extends DownloadTestBase {
    AuxiliaryResourceCacheDownloadManager manager;

    @Before
    public void createManager() {
        manager = new AuxiliaryResourceCacheDownloadManager(environment, downloader, new DownloadConfig());
        manager.handler = handler;
    }

    Ad movieWith(String id, ResourceKey resource) {
        ResourceKey movie = key(id + ".mp4");
        // Each ad lists its own movie and the given resource, so a test can check that only the
        // resource gets a request.
        return new Ad(id, AdType.MOVIE, movie, List.of(movie, resource), false, 0);
    }

    @Test
    public void twoTasksShareOneRequestForAKeyAndTheMoviesAreLeftOut() throws Exception {
        byte[] image = creative("shared.png", 20000);
        ResourceKey key = key("shared.png");
        List<Ad> ads = List.of(movieWith("a", key), movieWith("b", key));

        new AddDefaultQueueRunnable(manager, ads).run();

        // Both ads want shared.png, so a single request carries two tasks, and neither movie key
        // has a request of its own.
        assertEquals(1, manager.activeRequests.size());
        assertEquals(key, manager.activeRequests.get(0).key);
        assertEquals(2, manager.activeRequests.get(0).tasks.size());
        // Tasks added while a download runs start in a free slot at once.
        creative("other.png", 100);
        new AddDefaultQueueRunnable(manager, List.of(movieWith("c", key("other.png")))).run();
        assertEquals(2, manager.activeRequests.size());
        await(() -> manager.activeRequests.isEmpty());
        assertTrue(downloader.getStatus(key).isCached());
        assertArrayEquals(image, cached(key));
        // Keeps the ads strongly reachable until the downloads have been checked.
        Reference.reachabilityFence(ads);
    }

    @Test
    public void failedKeyIsRetriedAfterThirtySecondsAndReportedOnceAfterTen() throws Exception {
        AdData adData = new AdData(movieWith("gone", key("gone.png")));

        new AddLoadedQueueRunnable(manager, adData).run();
        // gone.png is never created, so every attempt fails. After failures 1 to 9 no report is
        // logged, and from the tenth on exactly one stays. Idling 29 s leaves the key failed, and
        // the next second starts the retry.
        for (int failures = 1; failures <= 11; failures++) {
            await(() -> !manager.loadedQueue.failed.isEmpty());
            assertEquals(failures >= 10 ? 1 : 0, ShadowLog.getLogsForTag("EventReporter").size());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(29000));
            assertEquals(1, manager.loadedQueue.failed.size());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        }

        String report = ShadowLog.getLogsForTag("EventReporter").get(0).msg;
        assertTrue(report, report.startsWith("auxiliary resource cache download error is occurred 10 times for ad gone."));
        Reference.reachabilityFence(adData);
    }
}

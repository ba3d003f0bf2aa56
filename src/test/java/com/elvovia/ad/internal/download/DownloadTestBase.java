/*
 * Shared setup for the download manager tests. Each test gets a creatives folder served over HTTP
 * by AdNetworkServer, a separate cache folder backing the AdEnvironment, and a ResourceDownloader
 * over that cache. The server is stopped after each test. Helpers write creatives, build keys from
 * the server's URLs, read cached files, and poll the main looper.
 */
package com.elvovia.ad.internal.download;

import static org.junit.Assert.fail;

import android.os.Handler;
import android.os.Looper;

import com.elvovia.ad.internal.ad.ResourceKey;
import com.elvovia.ad.internal.environment.AdEnvironment;
import com.elvovia.ad.internal.resource.ResourceDownloader;

import adnetwork.AdNetworkServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowLooper;

/** The creative host, a cache and a downloader; the managers run on the main looper. */
public abstract class DownloadTestBase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected File creatives;
    protected AdEnvironment environment;
    protected AdNetworkServer server;
    protected ResourceDownloader downloader;
    protected final Handler handler = new Handler(Looper.getMainLooper());

    @Before
    public void startServer() throws Exception {
        creatives = folder.newFolder("creatives");
        environment = new AdEnvironment(folder.newFolder("cache"));
        server = new AdNetworkServer(creatives);
        downloader = new ResourceDownloader(environment);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected byte[] creative(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeding with the size makes the content repeatable: the same size yields the same bytes,
        // and the returned array is what the cache must hold later.
        new Random(size).nextBytes(bytes);
        Files.write(new File(creatives, name).toPath(), bytes);
        return bytes;
    }

    protected ResourceKey key(String name) {
        return new ResourceKey(server.fileUrl(name));
    }

    protected byte[] cached(ResourceKey key) throws Exception {
        // Reads whatever file the downloader's status points to for the key; a test may also write
        // a partial file to this same path beforehand.
        return Files.readAllBytes(downloader.getStatus(key).file.toPath());
    }

    /** Runs the main looper until the condition holds, while downloads go on in their threads. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 2000 passes with a 5 ms sleep each gives roughly ten seconds of waiting before
        // the test fails.
        for (int i = 0; i < 2000; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(5);
        }
        fail("timed out");
    }
}

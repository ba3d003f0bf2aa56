/*
 * Holds the SDK as one instance, built by the first initialize call. It keeps the config, a
 * cache-directory environment, a resource downloader and two download managers. Each manager gets
 * a started thread and a handler on that thread's looper. requestAd is a blocking HTTP GET that
 * AdLayout runs off the main thread, and download posts a loaded ad to both managers' threads. The
 * loading and sound switches are volatile, so any thread sees changes.
 */
package com.elvovia.ad;

import android.content.Context;
import android.os.Handler;

import com.elvovia.ad.internal.AdData;
import com.elvovia.ad.internal.download.auxiliary.AddLoadedQueueRunnable;
import com.elvovia.ad.internal.download.auxiliary.AuxiliaryResourceCacheDownloadManager;
import com.elvovia.ad.internal.download.config.DownloadConfig;
import com.elvovia.ad.internal.download.movie.MovieResourceCacheDownloadManager;
import com.elvovia.ad.internal.download.movie.TryDownloadAdRunnable;
import com.elvovia.ad.internal.environment.AdEnvironment;
import com.elvovia.ad.internal.resource.ResourceDownloader;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The SDK: its settings, its switches, and the download managers whose threads it starts.
 */
public final class AdManager {
    // The setting that holds the ad network's base address, such as http://host:port.
    public static final String SERVER_SETTING = "com.elvovia.ad.server";

    /**
     * Read and written only under the class lock, through the synchronized static methods.
     */
    private static AdManager instance;

    final InitConfig config;
    final AdEnvironment environment;
    final ResourceDownloader downloader;
    final MovieResourceCacheDownloadManager movieDownloads;
    private final AuxiliaryResourceCacheDownloadManager auxiliaryDownloads;
    private volatile boolean loadingEnabled = true;
    private volatile boolean soundEnabled;

    private AdManager(Context context, InitConfig config) {
        this.config = config;
        soundEnabled = config.soundEnabled;
        // Cache files go in their own subdirectory, created if missing.
        File cacheDir = new File(context.getCacheDir(), "com.elvovia.ad");
        cacheDir.mkdirs();
        environment = new AdEnvironment(cacheDir);
        downloader = new ResourceDownloader(environment);
        DownloadConfig downloadConfig = new DownloadConfig();
        movieDownloads = new MovieResourceCacheDownloadManager(downloader, downloadConfig);
        // Each thread is started before its looper is asked for, and each handler is set before
        // download() can post to it.
        movieDownloads.thread.start();
        movieDownloads.handler = new Handler(movieDownloads.thread.getLooper());
        auxiliaryDownloads = new AuxiliaryResourceCacheDownloadManager(environment, downloader, downloadConfig);
        auxiliaryDownloads.thread.start();
        auxiliaryDownloads.handler = new Handler(auxiliaryDownloads.thread.getLooper());
    }

    /**
     * The first call sets the SDK up; later calls change nothing.
     */
    public static synchronized void initialize(Context context, InitConfig config) {
        if (instance == null) {
            // The application context is stored rather than the caller's, so an Activity passed in
            // is not held.
            instance = new AdManager(context.getApplicationContext(), config);
        }
    }

    /**
     * Null until initialize.
     */
    public static synchronized AdManager getInstance() {
        return instance;
    }

    public void setLoadingEnabled(boolean enabled) {
        loadingEnabled = enabled;
    }

    public boolean isLoadingEnabled() {
        return loadingEnabled;
    }

    public void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
    }

    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    /**
     * Asks the ad network for the slot's ad: the answer, or null when it has no ad.
     */
    String requestAd(String spotId) throws IOException {
        // Read on every request, so the setting must be in place before any load.
        String server = System.getProperty(SERVER_SETTING);
        if (server == null) {
            throw new IOException("no ad server in the setting " + SERVER_SETTING);
        }
        URL url = new URL(server + "/ad?app=" + URLEncoder.encode(config.appId, "UTF-8")
                + "&slot=" + URLEncoder.encode(spotId, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            int code = connection.getResponseCode();
            // 204 means no ad; AdLayout turns the null into NO_AD.
            if (code == HttpURLConnection.HTTP_NO_CONTENT) {
                return null;
            }
            if (code != HttpURLConnection.HTTP_OK) {
                // Any other non-200 code becomes an IOException, which AdLayout reports as
                // NETWORK_ERROR.
                throw new IOException("HTTP " + code + " from " + url);
            }
            return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            // The connection is disconnected on every path, including the null return and thrown
            // errors.
            connection.disconnect();
        }
    }

    /**
     * Hands a loaded ad to the download managers: its movie and its other resources.
     */
    void download(AdData adData) {
        // The two managers run on separate threads, so no order between the movie and the other
        // resources is kept.
        movieDownloads.handler.post(new TryDownloadAdRunnable(movieDownloads, adData));
        auxiliaryDownloads.handler.post(new AddLoadedQueueRunnable(auxiliaryDownloads, adData));
    }
}

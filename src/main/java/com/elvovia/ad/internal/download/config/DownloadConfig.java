package com.elvovia.ad.internal.download.config;

/**
 * Settings of the resource downloads.
 */
public final class DownloadConfig {
    /**
     * Both timeouts are handed to HttpURLConnection for every download; 0 there means waiting
     * without limit.
     */
    public int connectTimeoutMillis = 10000;
    public int readTimeoutMillis = 10000;
    // The first retry of a failed movie download; each further retry waits twice as long.
    public long movieRetryDelayMillis = 2000;
}

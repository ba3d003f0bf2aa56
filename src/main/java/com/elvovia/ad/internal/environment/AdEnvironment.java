package com.elvovia.ad.internal.environment;

import com.elvovia.ad.internal.EventReporter;

import java.io.File;

/**
 * The SDK's environment as its parts receive it: the folder of its file cache and the reporter of
 * its events.
 */
public final class AdEnvironment {
    public final File cacheDir;
    /**
     * Each environment gets its own reporter, created along with it.
     */
    public final EventReporter reporter = new EventReporter();

    public AdEnvironment(File cacheDir) {
        this.cacheDir = cacheDir;
    }
}

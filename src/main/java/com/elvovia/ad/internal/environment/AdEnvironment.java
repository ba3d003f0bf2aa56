package com.elvovia.ad.internal.environment;

import java.io.File;

/**
 * The SDK's environment as its parts receive it: the folder of its file cache.
 */
public final class AdEnvironment {
    public final File cacheDir;

    public AdEnvironment(File cacheDir) {
        this.cacheDir = cacheDir;
    }
}

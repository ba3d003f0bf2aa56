package com.elvovia.ad.internal.resource;

import com.elvovia.ad.internal.ad.ResourceKey;
import com.elvovia.ad.internal.util.Result;

import java.io.File;

/**
 * A resource's place in the file cache: file holds the bytes downloaded so far, and the marker
 * beside it says that they are the whole resource.
 */
public final class ResourceStatus {
    public final ResourceKey key;
    public final File file;
    final File marker;

    ResourceStatus(ResourceKey key, File file, File marker) {
        this.key = key;
        this.file = file;
        this.marker = marker;
    }

    /**
     * Only the marker counts; a file without it holds part of the resource.
     */
    public boolean isCached() {
        return marker.exists();
    }

    /**
     * A missing file gives 0, so a download then starts from the first byte.
     */
    public Result<Integer> getDownloadedBytes() {
        return Result.of((int) file.length());
    }
}

package com.elvovia.ad.internal.download.auxiliary;

import com.elvovia.ad.internal.EventReporter;
import com.elvovia.ad.internal.ad.ResourceKey;
import com.elvovia.ad.internal.download.DownloadRequest;
import com.elvovia.ad.internal.environment.AdEnvironment;
import com.elvovia.ad.internal.resource.ResourceDownloader;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One ad's auxiliary resources still to download. Touched only on the manager's thread.
 */
final class AuxiliaryResourceTask {
    final DownloadRequest request;
    final ArrayDeque<ResourceKey> pendingKeys = new ArrayDeque<>();
    final Set<ResourceKey> activeKeys = new HashSet<>();
    /**
     * Linked, so restoreFailed returns the failed keys in the order they failed.
     */
    final Set<ResourceKey> failedKeys = new LinkedHashSet<>();
    // error messages per key until the task has reported them
    Map<ResourceKey, List<String>> errors;
    boolean errorReported;
    int failureCount;
    final String adId;
    final EventReporter reporter;

    /**
     * Keys already cached are left out.
     */
    AuxiliaryResourceTask(DownloadRequest request, ResourceDownloader downloader, List<ResourceKey> keys,
                          AdEnvironment environment) {
        this.request = request;
        for (ResourceKey key : keys) {
            // Checked only here; a key cached later stays pending, and its request then completes
            // at once.
            if (!downloader.getStatus(key).isCached()) {
                pendingKeys.addLast(key);
            }
        }
        // request.getAd() must still return the ad here, or this throws a NullPointerException.
        adId = request.getAd().id;
        reporter = environment.reporter;
    }

    /**
     * Moves the next pending key to the active ones; null when none is pending.
     */
    ResourceKey nextKey() {
        // Oldest first; the key stays in activeKeys until its request completes.
        ResourceKey key = pendingKeys.pollFirst();
        if (key != null) {
            activeKeys.add(key);
        }
        return key;
    }

    static String joinErrors(List<String> errors) {
        // Joined with a comma and a space, e.g. ["a", "b"] gives "a, b".
        return String.join(", ", errors);
    }
}

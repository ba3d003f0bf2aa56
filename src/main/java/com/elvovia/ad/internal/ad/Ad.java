package com.elvovia.ad.internal.ad;

import com.elvovia.ad.AdType;

import java.util.List;

/**
 * One ad of an ad answer: its type, its main resource (a movie ad's video) and all the resources it
 * shows, the main one included.
 */
public final class Ad {
    public final String id;
    public final AdType type;
    public final ResourceKey mainKey;
    public final List<ResourceKey> resources;
    public final Prefetch prefetch;
    private final boolean rewarded;

    public Ad(String id, AdType type, ResourceKey mainKey, List<ResourceKey> resources, boolean rewarded,
              int prefetchBytes) {
        this.id = id;
        this.type = type;
        this.mainKey = mainKey;
        this.resources = resources;
        this.rewarded = rewarded;
        // prefetchBytes is kept for every ad, rewarded or not.
        this.prefetch = new Prefetch(prefetchBytes);
    }

    public boolean isRewarded() {
        return rewarded;
    }

    /**
     * How much of a rewarded ad's movie is fetched before it plays.
     */
    public static final class Prefetch {
        /**
         * A byte count as given; no range is checked here.
         */
        public final int bytes;

        Prefetch(int bytes) {
            this.bytes = bytes;
        }
    }
}

package com.elvovia.ad.internal.ad;

/**
 * Names one resource by its URL; keys for the same URL are equal.
 */
public final class ResourceKey {
    public final String url;

    public ResourceKey(String url) {
        this.url = url;
    }

    @Override
    public boolean equals(Object o) {
        // url must not be null, since equals and hashCode both call it.
        return o instanceof ResourceKey && url.equals(((ResourceKey) o).url);
    }

    @Override
    public int hashCode() {
        return url.hashCode();
    }
}

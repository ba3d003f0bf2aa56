package com.elvovia.ad.internal.media.audio.queue;

// The clock that OutputQueue presents its outputs against, started at clockUs.
public final class PresentationClock {
    /**
     * Final, so a clock never moves its start; another start needs another clock.
     */
    public final long clockUs;

    public PresentationClock(long clockUs) {
        this.clockUs = clockUs;
    }
}

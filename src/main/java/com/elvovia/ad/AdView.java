package com.elvovia.ad;

/**
 * An ad of one slot: it loads, tells its state and keeps its own sound switch.
 */
public interface AdView {
    /**
     * Results come through the listener, and some failures arrive at once, so set the listener
     * first.
     */
    void load();
    AdState getState();
    boolean isSoundEnabled();
    void setSoundEnabled(boolean enabled);
    void setListener(AdListener listener);
}

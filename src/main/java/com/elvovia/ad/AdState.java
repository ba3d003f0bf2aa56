package com.elvovia.ad;

/**
 * The states an ad passes through; getValue() is the number the native side reads.
 */
public enum AdState {
    /**
     * The native side reads these numbers, so they must stay as they are.
     */
    NOT_LOADED(0),
    LOADING(1),
    LOADED(2),
    SHOWING(3),
    CLOSED(4),
    ERROR(5);

    private final int value;

    AdState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}

package com.elvovia.ad.internal.util;

public final class Tasks {
    // A task that does nothing.
    public static final Runnable EMPTY = new Runnable() {
        @Override
        public void run() {
        }
    };

    /**
     * No instances; only the static tasks are used.
     */
    private Tasks() {
    }
}

package com.elvovia.ad.internal.download.auxiliary;

import java.util.ArrayDeque;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The tasks of one priority: pending ones supply keys, failed ones wait for a retry.
 */
final class RequestQueue {
    final ArrayDeque<AuxiliaryResourceTask> pending = new ArrayDeque<>();
    /**
     * A set, so a task is held here at most once; linked, so retries follow the order of failure.
     */
    final Set<AuxiliaryResourceTask> failed = new LinkedHashSet<>();
    private final long retryDelay;

    RequestQueue(long retryDelay) {
        this.retryDelay = retryDelay;
    }

    /**
     * Gives each failed task its failed keys back and puts it in the pending queue again.
     */
    void restoreFailed() {
        for (AuxiliaryResourceTask task : failed) {
            // The failed keys are appended after any keys still pending.
            task.pendingKeys.addAll(task.failedKeys);
            task.failedKeys.clear();
            // A task can still be pending with other keys; this keeps it from being queued twice.
            if (!pending.contains(task)) {
                pending.addLast(task);
            }
        }
        failed.clear();
    }

    long retryDelayMillis() {
        return retryDelay;
    }
}

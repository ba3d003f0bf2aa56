/*
 * Voids any scheduled retry by clearing the token and then restarts the manager, the same steps as
 * cancelRetryAndRestart.
 */
package com.elvovia.ad.internal.download.auxiliary;

public final class PauseRunnable implements Runnable {

    final AuxiliaryResourceCacheDownloadManager manager;

    @Override
    public void run() {
        manager.pendingToken = null;
        manager.restart();
    }

    public PauseRunnable(AuxiliaryResourceCacheDownloadManager manager) {
        this.manager = manager;
    }
}

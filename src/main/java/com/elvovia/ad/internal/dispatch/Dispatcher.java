/*
 * Queues a Callback to run on the dispatcher's thread with its data.
 */
package com.elvovia.ad.internal.dispatch;

public interface Dispatcher<T> {
    void post(Callback<T> callback);
}

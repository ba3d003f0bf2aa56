package com.elvovia.ad.internal.dispatch;

/**
 * Work posted on a Dispatcher; it runs on the dispatcher's thread with the dispatcher's data.
 */
public interface Callback<T> {
    /**
     * data is the dispatcher's own state, such as CodecState; it is touched only inside onResult.
     */
    void onResult(T data);
}

package com.elvovia.ad.internal.dispatch;

import android.os.Handler;
import android.os.HandlerThread;

// general purpose of wrapper class of android handler/thread.
public class HandlerQueue<T> implements Dispatcher<T> {

    final HandlerThread thread;
    private Handler handler;

    final public T data;

    final Thread.UncaughtExceptionHandler uncaughtHandler;

    /**
     * The thread is only created here; start must run before post, or handler is still null.
     */
    public HandlerQueue(final String name, final T data, final Thread.UncaughtExceptionHandler uncaughtHandler) {
        this.thread = new HandlerThread(name);
        this.data = data;
        this.uncaughtHandler = uncaughtHandler;
    }

    /**
     * Order matters: getLooper blocks until the started thread has its looper, so the Handler is
     * bound to this thread.
     */
    public void start() {
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * After quit, isAlive becomes false, so later posts are dropped rather than queued.
     */
    public final void release() {
        thread.quit();
    }

    @Override
    public final void post(final Callback<T> callback) {
        // if this thread is already dead, we skip execution of the callback and return immediately.
        if (!thread.isAlive()) {
            return;
        }
        // Post can still throw IllegalStateException if the looper quits between the liveness
        // check and the post; the callback is then silently dropped.
        try {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Any Throwable from the callback goes to uncaughtHandler with this thread, so
                    // one failing callback does not kill the looper.
                    try {
                        callback.onResult(data);
                    } catch (Throwable e) {
                        uncaughtHandler.uncaughtException(thread, e);
                    }
                }
            });
        } catch (IllegalStateException e) {
            // ignored
        }
    }

    /**
     * Same as post, but the callback runs before anything already queued.
     */
    public final void postAtFrontOfQueue(final Callback<T> callback) {
        // if this thread is already dead, we skip execution of the callback and return immediately.
        if (!thread.isAlive()) {
            return;
        }
        try {
            handler.postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    try {
                        callback.onResult(data);
                    } catch (Throwable e) {
                        uncaughtHandler.uncaughtException(thread, e);
                    }
                }
            });
        } catch (IllegalStateException e) {
            // ignored
        }
    }
}

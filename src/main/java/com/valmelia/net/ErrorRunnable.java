/*
 * Runnable posted by MainThreadCallback that hands a failure's Throwable to the callback's onError
 * on the main thread.
 */
package com.valmelia.net;

final class ErrorRunnable implements Runnable {
    final MainThreadCallback callback;
    final Throwable error;

    ErrorRunnable(MainThreadCallback mainThreadCallback, Throwable th) {
        this.callback = mainThreadCallback;
        this.error = th;
    }

    @Override
    public final void run() {
        this.callback.onError(this.error);
    }
}

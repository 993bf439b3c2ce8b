/*
 * Runnable posted by MainThreadCallback that delivers a Retrofit Response to the callback's
 * onSuccess. It holds the Retrofit instance but does not pass it on.
 */
package com.valmelia.net;

import retrofit.Response;
import retrofit.Retrofit;

final class ResponseRunnable implements Runnable {
    final MainThreadCallback callback;
    final Response response;
    final Retrofit retrofit;

    ResponseRunnable(MainThreadCallback mainThreadCallback, Response response, Retrofit retrofit) {
        this.callback = mainThreadCallback;
        this.response = response;
        this.retrofit = retrofit;
    }

    @Override
    public final void run() {
        this.callback.onSuccess(this.response);
    }
}

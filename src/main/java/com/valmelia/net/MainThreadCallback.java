/*
 * Adapts Retrofit callbacks so that subclasses get results on the Android main thread. Each
 * outcome is posted to a main-looper Handler inside a runnable that calls onSuccess or onError.
 */
package com.valmelia.net;

import android.os.Handler;
import android.os.Looper;

import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

public abstract class MainThreadCallback<T> implements Callback<T> {
    private final Handler handler;

    public MainThreadCallback() {
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onResponse(Response<T> response, Retrofit retrofit) {
        // Every Response goes to onSuccess, whatever its HTTP status, and delivery is asynchronous
        // even when called on the main thread.
        this.handler.post(new ResponseRunnable(this, response, retrofit));
    }

    @Override
    public void onFailure(Throwable throwable) {
        this.handler.post(new ErrorRunnable(this, throwable));
    }

    public abstract void onError(Throwable th);

    public abstract void onSuccess(Response<T> response);
}

/*
 * Executes one ApiRequest on a background thread and hands the NetResponse to a listener on the
 * main thread. setListener replays a finished result, so the listener may be set before or after
 * completion.
 */
package com.valmelia.net;

import android.os.AsyncTask;

public final class RequestTask extends AsyncTask<ApiRequest, Void, NetResponse> {
    private boolean done = false;
    private NetResponse result;
    private ResponseListener listener = null;

    @Override
    protected final NetResponse doInBackground(ApiRequest... params) {
        // Only the first parameter is used; calling execute with none throws.
        ApiRequest request = params[0];
        return ApiClient.execute(request, null);
    }

    @Override
    protected final void onPostExecute(NetResponse netResponse) {
        done = true;
        this.result = netResponse;
        if (this.listener != null) {
            this.listener.onDone(this.result);
        }
    }

    public final void setListener(ResponseListener listener) {
        this.listener = listener;
        if (this.done && this.listener != null) {
            this.listener.onDone(this.result);
        }
    }
}

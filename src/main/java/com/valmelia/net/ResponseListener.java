/*
 * Receives a task's NetResponse. InitTask passes null when every step succeeds.
 */
package com.valmelia.net;

public interface ResponseListener {
    void onDone(NetResponse response);
}

package com.valmelia.connection;

import com.valmelia.protocol.Wrapper;

/**
 * Receives each decoded message from the connection.
 */
public interface ResponseCallback {
    void onMessageReceived(Wrapper wrapper);
}

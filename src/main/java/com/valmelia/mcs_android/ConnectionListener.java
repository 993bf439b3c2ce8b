/*
 * Receives the socket factory built over the layer stack of each new connection.
 */
package com.valmelia.mcs_android;

import com.valmelia.mcs_android.socket.McsServerSocketFactory;

public interface ConnectionListener {
    void onConnected(McsServerSocketFactory serverSocketFactory);
}

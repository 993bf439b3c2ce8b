/*
 * Connects owner to new connections. On each connection it stores the supplied server socket
 * factory on owner, then tears down and rebuilds the owner's session.
 */
package com.valmelia.connection;

import com.valmelia.mcs_android.ConnectionListener;
import com.valmelia.mcs_android.socket.McsServerSocketFactory;

final class ConnectedListener implements ConnectionListener {

    final BluetoothConnectionBase owner;

    ConnectedListener(BluetoothConnectionBase owner) {
        this.owner = owner;
    }

    @Override
    public final void onConnected(final McsServerSocketFactory serverSocketFactory) {
        // Assigned first so the owner already holds the new factory when connect runs.
        owner.serverSocketFactory = serverSocketFactory;
        try {
            // Ends any earlier session before connecting; a failure in either step is printed and
            // not rethrown.
            owner.disconnect();
            owner.connect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

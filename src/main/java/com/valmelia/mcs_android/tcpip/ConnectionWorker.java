package com.valmelia.mcs_android.tcpip;

import com.valmelia.mcs_android.layer.LayerException;
import com.valmelia.mcs_android.util.LayerTask;

/**
 * The worker thread for TCP/IP-like layer.
 * 
 */
final class ConnectionWorker extends LayerTask {

    /** The connection this task is processing. */
    final TcpConnectionPoint connection;

    /**
     * Constructor.
     * 
     * @param connection - the connection point associated with this task
     */
    ConnectionWorker(final TcpConnectionPoint connection) {
        this.connection = connection;
    }

    @Override
    public final void doWork() throws LayerException {
        // Each run pushes pending segments from the connection's send queue; sender is set before
        // this worker is started.
        connection.sender.drain();
    }
}

/*
 * Runs on the main thread after ListenThread posts it. It builds the connection through
 * onSocketConnected before setting CONNECTED, so state listeners see CONNECTED only after setup
 * has run.
 */
package com.valmelia.mcs_android;

import android.bluetooth.BluetoothSocket;

final class SocketConnectedTask implements Runnable {
    final BtConnectionManager manager;
    final BluetoothSocket socket;

    SocketConnectedTask(BtConnectionManager manager, BluetoothSocket socket) {
        this.manager = manager;
        this.socket = socket;
    }

    @Override
    public final void run() {
            manager.onSocketConnected(socket);
            manager.setState(BtState.CONNECTED);
    }
}

/*
 * Restarts listening on the manager once a Bluetooth layer reports that it has closed, so that a
 * new connection can be accepted.
 */
package com.valmelia.mcs_android;

final class BtCloseHandler implements ClosedListener {
    final McsBluetoothManager manager;

    BtCloseHandler(McsBluetoothManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onClosed() {
       manager.startListening();
    }
}

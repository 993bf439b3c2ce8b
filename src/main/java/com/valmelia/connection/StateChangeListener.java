/*
 * Forwards each Bluetooth state change to the owning connection's onBtStateChanged.
 */
package com.valmelia.connection;

import com.valmelia.mcs_android.BtState;
import com.valmelia.mcs_android.StateListener;

final class StateChangeListener implements StateListener {

    final BluetoothConnectionBase owner;

    StateChangeListener(BluetoothConnectionBase owner) {
        this.owner = owner;
    }

    @Override
    public final void onBtStateChanged(BtState state) {
        owner.onBtStateChanged(state);
    }
}

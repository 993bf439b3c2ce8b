/*
 * Turns the adapter's on and off broadcasts into manager actions. When the adapter goes off, the
 * server socket is closed and the state is set to NONE. When it comes on, listening starts again.
 */
package com.valmelia.mcs_android;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;

final class AdapterStateListener implements IntentListener {

    final BtConnectionManager manager;

    AdapterStateListener(BtConnectionManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onIntentReceived(final Intent receivedIntent) {
        String action = receivedIntent.getAction();
        Bundle extras = receivedIntent.getExtras();
        switch (action) {
            case BluetoothAdapter.ACTION_STATE_CHANGED:
                if (extras != null) {
                    // A missing EXTRA_STATE reads as 0, which matches neither branch. The
                    // turning-on and turning-off states are ignored in the same way.
                    int newState = extras.getInt(BluetoothAdapter.EXTRA_STATE);
                    if (newState == BluetoothAdapter.STATE_OFF) {
                        manager.cancelListenThread();
                        manager.setState(BtState.NONE);
                    } else if (newState == BluetoothAdapter.STATE_ON) {
                        // This does nothing if the manager is already in LISTEN.
                        manager.startListening();
                    }
                }
                break;
        }
    }
}

package com.valmelia.mcs_android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A BroadcastReceiver that forwards received intents to an IntentListener. Set and clear the
 * IntentListener through the setListener and clearListener package-private methods as needed.
 */
public class BluetoothStateReceiver extends BroadcastReceiver {

    private static final String TAG = BluetoothStateReceiver.class.getSimpleName();

    /**
     * Static and shared by every receiver instance; holds at most one listener at a time.
     */
    private static IntentListener listener;

    @Override
    public void onReceive(Context context, Intent receivedIntent) {
        // Locks the class monitor, the same lock the static synchronized setters take, so the
        // listener cannot be swapped or cleared partway through a dispatch.
        synchronized (BluetoothStateReceiver.class) {
            if (listener != null) {
                listener.onIntentReceived(receivedIntent);
            }
        }
    }

    /**
     * Replaces any listener already set, so only the last caller receives intents.
     */
    static synchronized void setListener(IntentListener listener) {
        BluetoothStateReceiver.listener = listener;
    }

    static synchronized void clearListener() {
        listener = null;
    }
}

package com.valmelia.hap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Receives connectivity changes (registered by {@link A} for {@link ConnectivityManager#CONNECTIVITY_ACTION})
 * and tells the listener when the network comes back or goes away.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    private static final String TAG = NetworkStateReceiver.class.getSimpleName();

    /**
     * Callbacks run on the main thread, where broadcasts for a receiver registered as A registers
     * it are delivered.
     */
    public interface OnNetworkStateChangedListener {
        void onConnectionResumed();

        void onConnectionLost();
    }

    /**
     * Static and shared by every receiver instance; holds at most one listener at a time.
     */
    private static OnNetworkStateChangedListener listener;

    /** The state last seen, so only a change is reported. */
    private boolean connected = A.isOnline();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        // The state is read from ConnectivityManager, not from the intent extras.
        boolean online = A.isOnline();
        if (online == connected) {
            return;
        }
        // Updated even with no listener, so a listener set later hears only later changes.
        connected = online;
        // Uses the same lock as the static synchronized setter, so the listener cannot be swapped
        // during a call.
        synchronized (NetworkStateReceiver.class) {
            if (listener != null) {
                if (online) {
                    listener.onConnectionResumed();
                } else {
                    listener.onConnectionLost();
                }
            }
        }
    }

    /**
     * Replaces any earlier listener; null removes it.
     */
    public static synchronized void setOnNetworkStateChangedListener(OnNetworkStateChangedListener listener) {
        NetworkStateReceiver.listener = listener;
    }
}

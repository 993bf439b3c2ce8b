package com.valmelia.hap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tells the listener when the network comes back or goes away (connectivity change broadcasts).
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    private static OnNetworkStateChangedListener listener;

    public static void setOnNetworkStateChangedListener(OnNetworkStateChangedListener onNetworkStateChangedListener) {
        listener = onNetworkStateChangedListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        OnNetworkStateChangedListener l = listener;
        if (l != null) {
            if (A.isOnline()) {
                l.onConnectionResumed();
            } else {
                l.onConnectionLost();
            }
        }
    }

    public interface OnNetworkStateChangedListener {
        void onConnectionResumed();

        void onConnectionLost();
    }
}

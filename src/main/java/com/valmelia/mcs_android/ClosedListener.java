/*
 * Callback that a BtLayer invokes from onClose after its socket and streams are closed.
 */
package com.valmelia.mcs_android;

public interface ClosedListener {
    void onClosed();
}

/*
 * Callback told of each real change in a BtConnectionManager's state.
 */
package com.valmelia.mcs_android;

public interface StateListener {
    void onBtStateChanged(BtState state);
}

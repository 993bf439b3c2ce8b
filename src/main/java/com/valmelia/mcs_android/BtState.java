package com.valmelia.mcs_android;

/**
 * A set of possible states that a BtConnectionManager can have.
 */
public enum BtState {
    /**
     * NONE is both the starting state and the state after stopping or losing the adapter.
     */
    NONE, LISTEN, CONNECTED
}

/*
 * An address that can be compared with another through matches.
 */
package com.valmelia.mcs_android.layer;

public abstract interface Address {
    public abstract boolean matches(Address addr);
}

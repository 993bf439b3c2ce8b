package com.valmelia.mcs_android.layer;

/**
 * Represents a Connection between two addresses.
 */
public abstract interface Connection extends Layer {

    /**
     * Returns true if this connection is formed between the specified source
     * and destination addresses, false otherwise.
     *
     * @param src Source address for this connection.
     * @param dest Destination address for this connection.
     * @return True if the connection is formed between the specified source and destintation
     * addresses, false otherwise.
     */
    public boolean matchesEndpoints(Address src, Address dest);

}

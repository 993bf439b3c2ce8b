package com.valmelia.mcs_android.socket;

import com.valmelia.mcs_android.layer.Address;
import com.valmelia.mcs_android.layer.LayerException;
import com.valmelia.mcs_android.tcpip.TcpIpAddress;

import java.net.InetAddress;
import java.net.SocketAddress;

/**
 * MCS Layer implementation of a socket address
 */
public final class McsSocketAddress extends SocketAddress implements Address {

    private static String logTag = "McsServerSocket";
    protected TcpIpAddress address = null;

    private McsSocketAddress() {
    }

    /**
     * Every public constructor rejects null, so getAddress() is non-null except on the private
     * no-arg instance.
     */
    public McsSocketAddress(TcpIpAddress addr) throws LayerException {
        if (addr == null) {
            throw new LayerException("An address is required.");
        }

        this.address = addr;
    }

    public McsSocketAddress(InetAddress addr, int port) throws LayerException {
        if (addr == null) {
            throw new LayerException("An address is required.");
        }

        this.address = new TcpIpAddress(addr.getAddress(), port);
    }

    public McsSocketAddress(byte[] addr, int port) throws LayerException {
        if (addr == null) {
            throw new LayerException("An address is required.");
        }

        this.address = new TcpIpAddress(addr, port);
    }

    /**
     * Compares this address with another address. Returns false if this instance
     * holds no address.
     *
     */
    @Override
    public final boolean matches(final Address other) {
        // Delegates the comparison to TcpIpAddress; an empty instance never matches anything.
        return this.address == null ? false : this.address.matches(other);
    }

    public final TcpIpAddress getAddress() {
        return this.address;
    }

    /**
     * Creates a new socket address based on the address in the specified byte
     * array.
     */
    public static McsSocketAddress fromBytes(final byte[] address) throws LayerException {
        // Unlike the constructors, this does not check the byte array for null itself.
        return new McsSocketAddress(TcpIpAddress.allocate(address));
    }
}

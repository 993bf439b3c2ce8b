package com.valmelia.mcs_android.util;

/**
 * A simple class encapsulating a block of packet data.
 */
public class IpPacket
{

    /** The packet data */
    public byte[] data = null;

    /**
     * Returns the packet data as a string.
     *
     * @return the string representation of this packet.
     */
    @Override
    public String toString()
    {
        // Decodes the bytes with the platform default charset.
        return new String(data);
    }

    /**
     * Creates an instance of a IP packet, initializing it with specific data.
     *
     * @param data the data to initialize the packet with. Note the given array is not copied so
     *        changes to the given array affects this packet as well.
     */
    public IpPacket(byte[] data)
    {
        // The array is shared with the caller, not copied.
        this.data = data;
    }

    /**
     * Copy constructor.
     *
     * @param another the packet to copy.
     */
    public IpPacket(IpPacket another)
    {
        // Shares the same array as another, so changes to either are visible in both; use copyData
        // for an independent array.
        data = another.data;
    }

    /**
     * Returns the size in bytes of this packet.
     *
     * @return the length of the byte buffer for this packet.
     */
    public final int length()
    {
        // A packet with null data counts as length 0.
        return data == null ? 0 : data.length;
    }

    /**
     * Returns a copy of the data for this packet.
     *
     * @return the packet data stored in a new byte array instance, or {@code null} if this packet
     * does not contain data
     */
    public final byte[] copyData()
    {
        return data == null ? null : data.clone();
    }

    /**
     * Private default constructor for this class.
     */
    private IpPacket() {}

}

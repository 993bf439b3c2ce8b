package com.valmelia.mcs_android.util;

/**
 * Class defining some useful methods to manipulate bytes.
 */
public final class ByteUtils
{

    /** Array of hex digits. */
    private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    /**
     * Builds the unsigned version of a given signed byte.
     *
     * @param signed the signed byte to unsign.
     * @return the int value for the unsigned byte.
     */
    public static int toUnsigned(byte signed)
    {
        // A negative byte gains 256, so the result is always 0..255; for example (byte) 0x80,
        // which is -128, gives 128.
        int n = signed;
        if (n < 0) n += 256;
        return n;
    }

    /**
     * return the signed representation for the given unsigned byte
     *
     * @param n the unsigned byte to sign
     * @return the signed byte
     */
    public static byte toSignedByte(int n)
    {
        // Values 128..255 map back to -128..-1; for example 200 becomes -56. The cast keeps only
        // the low 8 bits of anything else.
        if (n > 127) n -= 256;
        return (byte) n;
    }

    /**
     * Utility method to read a 16-bit number from a byte array.
     *
     * @param a the bytes to read from.
     * @param i the offset of where to read from (within the byte array).
     * @return the read value.
     */
    public static int readUnsignedShort(byte[] a, int i)
    {
        // Big-endian: a[i] is the high byte. Bytes 0x12, 0x34 give 0x1234 = 4660. Any byte outside
        // the array reads as 0, so this never throws and always returns 0..65535.
        return ((byteAt(a, i) << 8) & 0xFF00) + byteAt(a, i+1);
    }

    /**
     * Utility method to read 8-bit number from the byte array.
     *
     * @param a the byte array.
     * @param i the position in the byte array to read from.
     * @return the read value or 0 if the byte array is null or index is out of bounds.
     */
    private static int byteAt(byte[] a, int i)
    {
        // A null array or an out-of-range index yields 0 instead of an exception.
        return (a != null && i < a.length && i >= 0) ? ByteUtils.toUnsigned(a[i]) : 0;
    }

    /**
     * Convenience method to get the one's complement from a value represented in 16-bits.
     *
     * @param value the value to get the one's complemented from.
     * @return the one's complement.
     */
    public static int onesComplement(int value)
    {
        // The mask keeps only 16 bits; for example 0x1234 gives 0xEDCB.
        return (~value) & 0xFFFF;
    }

    /**
     * Convenience method to fold the check sum to 16 bits.
     *
     * @param check the check sum to fold
     * @return the folded value in the 16 least significant bits.
     */
    public static int foldChecksum(int check)
    {
        // Carries above bit 15 are added back into the low word until none remain. For example,
        // 0x2FFFF becomes 0x10001 and then 2. The unsigned shift also folds negative sums.
        while ((check & 0xFFFF0000L) != 0) {
            check = (check & 0xFFFF) + (check >>> 16);
        }
        return check;
    }

    /**
     * Utility method utility to read a 32 bit number from an array of bytes.
     *
     * @param a the bytes to read from.
     * @param offset the offset of where to read from.
     * @param dataLimit the max size for the field being read.
     * @return the int value read from the byte array.
     */
    public static int readBigEndianInt(byte[] a, int offset, int dataLimit)
    {
        // The array must not be null. At most 4 bytes are read, and reading stops at the end of
        // the array.
        int n = 0;
        int limit = Math.min(4, dataLimit);
        for (int i = 0; i < limit && i+offset < a.length; i++)
        {
            // Bytes 0x01, 0x02 with a dataLimit of 2 give 258.
            n = (n * 256) + toUnsigned(a[i + offset]);
        }
        return n;
    }

    /**
     * Add short values together and return their sum.
     *
     * @param checksum the check sum to start with.
     * @param src the byte array to add to the checksum.
     * @param offset the offest of where to start reading from.
     * @param words the number of words to read.
     * @return the resulting check sum.
     */
    public static int addShorts(int checksum, byte[] src, int offset, int words)
    {
        // The sum is not folded here; callers pass it through foldChecksum. Words past the array
        // end add 0, so an odd trailing byte counts as the high byte of a zero-padded word.
        for (int i=0; i<words; i++)
        {
            checksum += readUnsignedShort(src, offset + i*2);
        }
        return checksum;
    }

    /**
     * Convenience method to convert byte based port address to human-readable form.
     *
     * @param ipAddress the bytes representing the ip address.
     * @param port the port number associated with the IP address.
     * @return The string representation of the address and port.
     */
    public static String formatAddress(byte[] ipAddress, int port)
    {
        return formatIpAddress(ipAddress) + ":" + port;
    }

    /**
     * Convenience method to convert byte based IP address to human-readable form.
     *
     * @param ipAddress the bytes representing the ip address.
     * @return The string representation of the address.
     */
    public static String formatIpAddress(byte[] ipAddress)
    {
        String addressText = "[Invalid IP Address]";
        // Any array that is not exactly 4 bytes gets the placeholder text.
        if (ipAddress != null && ipAddress.length == 4)
        {
            // The leading "" makes this string concatenation; without it, the first int plus '.'
            // would be added numerically.
            addressText = "" +
                ByteUtils.toUnsigned(ipAddress[0]) + '.' +
                ByteUtils.toUnsigned(ipAddress[1]) + '.' +
                ByteUtils.toUnsigned(ipAddress[2]) + '.' +
                ByteUtils.toUnsigned(ipAddress[3]);
        }
        return addressText;
    }

    /**
     * Convenience method to write a number into a segment of a array of bytes. The given value is
     * split into singular bytes and are written in big endian order (most significant byte is
     * written first). Bytes are written into the byte array starting at the position specified by
     * the given offset.
     *
     * @param value the integer value to convert into a set of bytes
     * @param dest the array of bytes to write the number into
     * @param offset the offset within the array of bytes
     * @param size the maximum size of the field
     */
    public static void writeBigEndian(int value, byte[] dest, int offset, int size)
    {
        // A null dest writes nothing. At most 4 bytes are written.
        for (int i = 0; i < 4 && i < size && dest != null; i++)
        {
            // The shift is based on size, so only the low size bytes of value are written, most
            // significant first. For example, 0x1234 with size 2 writes 0x12, 0x34.
            dest[offset + i] = (byte) (value >>> (size - 1 - i) * 8);
        }
    }
}

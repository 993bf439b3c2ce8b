/*
 * The bounds check that Buffer's read and write share.
 */
package io.buffer;

final class Util {
    private Util() {
    }

    static void checkOffsetAndCount(long arraySize, long offset, long count) {
        // (offset | count) < 0 catches either value being negative, and subtracting avoids the
        // overflow that offset + count could reach.
        if ((offset | count) < 0 || offset > arraySize || arraySize - offset < count) {
            throw new ArrayIndexOutOfBoundsException(
                    String.format("size=%s offset=%s byteCount=%s", arraySize, offset, count));
        }
    }
}

package io.buffer;

/**
 * A piece of a {@link Buffer}: data[pos..limit) is unread. Segments of a buffer form a circular
 * list through next and prev.
 */
final class Segment {
    /**
     * Always 2048 bytes, the size to which Buffer fills a tail.
     */
    final byte[] data = new byte[2048];
    int pos;
    int limit;
    boolean shared;
    Segment next;
    Segment prev;
}

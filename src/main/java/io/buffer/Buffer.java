/*
 * Keeps bytes in a circular, doubly linked list of 2048-byte segments taken from SegmentPool.
 * write fills the tail and adds a segment whenever the tail is full. read and readByte consume
 * from the head and return each drained segment to the pool. size counts the unread bytes across
 * all segments.
 */
package io.buffer;

/**
 * Bytes held in pooled segments, read from the head and written at the tail.
 */
final class Buffer {
    Segment head;
    long size;

    /**
     * The caller must ensure size > 0, because head is null when the buffer is empty.
     */
    byte readByte() {
        Segment segment = head;
        byte b = segment.data[segment.pos++];
        size--;
        if (segment.pos == segment.limit) {
            removeHead();
        }
        return b;
    }

    int read(byte[] sink, int offset, int byteCount) {
        Util.checkOffsetAndCount(sink.length, offset, byteCount);
        Segment segment = head;
        if (segment == null) {
            return -1;
        }
        // Copies from the head segment only, so it can return fewer than byteCount; e.g. asking
        // for 100 with 30 unread in the head returns 30.
        int toCopy = Math.min(byteCount, segment.limit - segment.pos);
        System.arraycopy(segment.data, segment.pos, sink, offset, toCopy);
        segment.pos += toCopy;
        size -= toCopy;
        if (segment.pos == segment.limit) {
            removeHead();
        }
        return toCopy;
    }

    void write(byte[] source, int offset, int byteCount) {
        Util.checkOffsetAndCount(source.length, offset, byteCount);
        int end = offset + byteCount;
        while (offset < end) {
            Segment tail = writableSegment();
            // The room left in the tail; e.g. writing 3000 bytes to an empty buffer copies 2048,
            // then 952 into a second segment.
            int toCopy = Math.min(end - offset, 2048 - tail.limit);
            System.arraycopy(source, offset, tail.data, tail.limit, toCopy);
            offset += toCopy;
            tail.limit += toCopy;
        }
        size += byteCount;
    }

    private Segment writableSegment() {
        if (head == null) {
            head = SegmentPool.take();
            head.next = head;
            head.prev = head;
            return head;
        }
        Segment tail = head.prev;
        if (tail.limit == 2048) {
            Segment segment = SegmentPool.take();
            segment.prev = tail;
            segment.next = head;
            tail.next = segment;
            head.prev = segment;
            tail = segment;
        }
        return tail;
    }

    private void removeHead() {
        Segment segment = head;
        // A segment linked to itself is the only one, so removing it empties the buffer.
        head = segment.next == segment ? null : segment.next;
        segment.prev.next = segment.next;
        segment.next.prev = segment.prev;
        segment.next = null;
        segment.prev = null;
        SegmentPool.recycle(segment);
    }
}

/*
 * Keeps a shared free list of segments, linked through next, for reuse. take pops one or allocates
 * a fresh one. recycle pushes back a detached, unshared segment while the pool stays within 65536
 * bytes at 2048 per segment, so at most 32 are kept.
 */
package io.buffer;

final class SegmentPool {
    static Segment head;
    static long byteCount;

    private SegmentPool() {
    }

    static Segment take() {
        synchronized (SegmentPool.class) {
            if (head != null) {
                Segment result = head;
                head = result.next;
                result.next = null;
                byteCount -= 2048;
                return result;
            }
        }
        return new Segment();
    }

    static void recycle(Segment segment) {
        // A segment still linked into a list is rejected; a shared one, or one arriving when the
        // pool is full, is simply not kept.
        if (segment.next != null || segment.prev != null) {
            throw new IllegalArgumentException();
        } else if (!segment.shared) {
            synchronized (SegmentPool.class) {
                if (byteCount + 2048 <= 65536) {
                    byteCount += 2048;
                    segment.next = head;
                    // Resetting pos and limit makes a reused segment start out empty.
                    segment.pos = 0;
                    segment.limit = 0;
                    head = segment;
                }
            }
        }
    }
}

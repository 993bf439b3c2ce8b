package com.valmelia.mcs_android.util;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A subclass of {@link ConcurrentLinkedQueue} carrying a maximum size for the queue.
 */
public final class BoundedQueue<E> extends ConcurrentLinkedQueue<E>
{
    /**
     * Maximum number of elements allowed in the queue. A value of -1 means unbounded.
     */
    public int capacity = -1;

    /**
     * Instantiates an infinite-sized queue.
     */
    public BoundedQueue()
    {
        // Capacity is only stored. The inherited add and offer methods never consult it, so
        // callers must enforce the bound.
        capacity = -1;
    }

    /**
     * Instantiates an bounded queue with the specific capacity.
     *
     * @param capacity the maximum size or number of items the queue can hold.
     */
    public BoundedQueue(int capacity)
    {
        if (capacity <= 0) {
            this.capacity = -1;
        } else {
            this.capacity = capacity;
        }
    }
}

package com.valmelia.application.manager;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds a sequence number counter starting at 1.
 */
public final class SequenceCounter {

    /**
     * Starts at 1; the AtomicInteger lets several threads take numbers without duplicates.
     */
    public final AtomicInteger counter;

    public SequenceCounter() {
        counter = new AtomicInteger(1);
    }
}

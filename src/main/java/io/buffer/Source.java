package io.buffer;

import java.io.Closeable;
import java.io.IOException;

/**
 * Supplies bytes to a buffer.
 */
interface Source extends Closeable {
    /**
     * Moves up to byteCount bytes into sink; returns how many, or -1 at the end.
     */
    long read(Buffer sink, long byteCount) throws IOException;
}

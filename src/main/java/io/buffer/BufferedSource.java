/*
 * Wraps an upstream Source with a Buffer; close closes upstream only once.
 */
package io.buffer;

import java.io.IOException;

/**
 * A source read through a buffer.
 */
final class BufferedSource {
    final Buffer buffer = new Buffer();
    final Source upstream;
    boolean closed;

    BufferedSource(Source upstream) {
        this.upstream = upstream;
    }

    void close() throws IOException {
        if (closed) {
            return;
        }
        // The flag is set first, so a failing upstream close is not retried.
        closed = true;
        upstream.close();
    }
}

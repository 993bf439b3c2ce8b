/*
 * Presents a BufferedSource as an InputStream. Bytes come from the source's buffer, which is
 * refilled from upstream with a 2048-byte request only when it is empty. Closing this stream
 * closes the source.
 */
package io.buffer;

import java.io.IOException;
import java.io.InputStream;

final class BufferInputStream extends InputStream {
    final BufferedSource source;

    BufferInputStream(BufferedSource source) {
        this.source = source;
    }

    @Override
    public final int read() throws IOException {
        if (this.source.closed) {
            throw new IOException("closed");
        }
        if (this.source.buffer.size == 0 && this.source.upstream.read(this.source.buffer, 2048) == -1) {
            return -1;
        }
        // Masking with 255 maps each signed byte into 0 to 255 (byte -1 becomes 255), so data is
        // never mistaken for the -1 end-of-stream value.
        return this.source.buffer.readByte() & 255;
    }

    @Override
    public final int read(byte[] data, int offset, int byteCount) throws IOException {
        if (this.source.closed) {
            throw new IOException("closed");
        }
        // Bounds are checked before any refill, so a bad range fails without consuming upstream
        // data.
        Util.checkOffsetAndCount(data.length, offset, byteCount);
        if (this.source.buffer.size == 0 && this.source.upstream.read(this.source.buffer, 2048) == -1) {
            return -1;
        }
        return this.source.buffer.read(data, offset, byteCount);
    }

    @Override
    public final int available() throws IOException {
        if (this.source.closed) {
            throw new IOException("closed");
        }
        // Counts only bytes already buffered, not upstream ones, capped so the result fits an int.
        return (int) Math.min(this.source.buffer.size, Integer.MAX_VALUE);
    }

    @Override
    public final void close() throws IOException {
        this.source.close();
    }

    @Override
    public final String toString() {
        return this.source + ".inputStream()";
    }
}

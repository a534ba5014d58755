package com.talnolio.javarebel;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream having an upper limit of bytes to read.
 */
public class BoundedInputStream extends InputStream {

    /** The current position in the input stream. */
    private long position = 0;
    /** The upper limit of bytes to read. */
    private long end;
    /** True if the stream has been closed. */
    private boolean closed = false;

    private InputStream input = null;

    /**
     * Create new <code>BoundedInputStream</code> wrapping the given
     * underlying input stream with an upper limit.
     *
     * @param in the underlying input stream
     * @param length the number of bytes to allow from the underlying stream
     */
    public BoundedInputStream(final InputStream in, final long length) {
        this.input = in;
        this.end = length;
    }

    /**
     * Skips bytes from the underlying stream without exceeding the predefined
     * upper limit.
     * @see java.io.InputStream#skip(long)
     */
    public long skip(final long n) throws IOException {
        // Never skips past the limit; at the limit toSkip is 0.
        long toSkip = Math.min(n, this.end - this.position);
        long skipped = this.input.skip(toSkip);
        // A zero or negative result leaves position unchanged.
        if (skipped > 0) {
            this.position += skipped;
        }
        return skipped;
    }

    /**
     * Returns 0 if closed, otherwise <code>in.available()</code> bounded
     * by the remaining limit.
     * @see java.io.InputStream#available()
     */
    public int available() throws IOException {
        if (this.closed) {
            return 0;
        }
        int realAvail = this.input.available();
        // Caps the count at the bytes left before the limit, e.g. with end 100, position 90 and 50
        // available, it reports 10.
        if (this.position+realAvail > this.end) {
            realAvail = (int)(this.end - this.position);
        }
        return realAvail;
    }

    /**
     * Closes this stream once; later reads fail.
     * @see java.io.InputStream#close()
     */
    public void close() throws IOException {
        if (!this.closed) {
            try {
                // Reads what is left up to the bound, so the wrapped stream stays usable.
                byte[] rest = new byte[1024];
                while (read(rest) >= 0) {
                }
            } finally {
                // Set in finally, so the stream counts as closed even if closing throws.
                this.closed = true;
            }
        }
    }

    /**
     * Simply forwards this call to the underlying input stream as long as
     * the upper limit of bytes hasn't been reached, yet.
     * @see java.io.InputStream#read()
     */
    public int read() throws IOException {
        if (this.closed) {
            throw new IOException("Attempted read from closed stream.");
        }

        // Once position reaches end, reads report end of stream without touching the underlying
        // stream.
        if (this.position >= this.end) {
            return -1;
        }
        this.position++;
        return this.input.read();
    }

    /**
     * Attempts to read len additional bytes, stops at the upper limit.
     * @see java.io.InputStream#read(byte[], int, int)
     */
    public int read(final byte[] b, final int off, final int len) throws IOException {
        if (this.closed) {
            throw new IOException("Attempted read from closed stream.");
        }

        if (this.position >= this.end) {
            return -1;
        }

        int actualLen = len;
        // Clamps the request, e.g. with end 100, position 95 and len 10, at most 5 bytes are read.
        if (this.position + len > this.end) {
            actualLen = (int)(this.end - this.position);
        }

        int bytesRead = this.input.read(b, off, actualLen);
        this.position += bytesRead;
        return bytesRead;
    }

    /**
     * Attempts to read the given byte array, stops when reaches upper limit.
     * @see java.io.InputStream#read(byte[]) 
    */
    public int read(final byte[] b) throws IOException {
        int length = b.length;
        return this.read(b, 0, length);
    }

}

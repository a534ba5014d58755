/*
 * Adds readLine over a subclass's read(). Bytes are copied through the first newline or up to len,
 * and the count is returned, or -1 at end of stream. For "ab\ncd" successive calls return 3, 2,
 * then -1.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.io.InputStream;

public abstract class LineReadingInputStream extends InputStream {

    protected LineReadingInputStream() {}

    public int readLine(byte[] buf, int off, int len) throws IOException {
        if(len <=0)
            return 0;
        int count = 0, c;
        while ((c = read()) != -1) {
            buf[off++] = (byte)c;
            count++;
            if (c == '\n' || count == len) {
                break;
            }
        }
        return count > 0 ? count : -1;
    }
}

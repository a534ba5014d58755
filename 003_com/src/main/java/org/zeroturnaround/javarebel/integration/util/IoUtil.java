package org.zeroturnaround.javarebel.integration.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IoUtil {
    private static final int BUFFER_SIZE = 4096;

    /**
     * Read whole input stream to byte array and close it.
     * @throws IOException if it was unable to read bytes
     */
    public static byte[] getBytesAndClose(InputStream in) throws IOException {
        // A null stream gives null instead of throwing, so callers must check the result.
        if (in == null) {
          return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
          copy(in, out);
        } finally {
          // The input is closed even when copying fails.
          in.close();
        }
        return out.toByteArray();
    }

    /**
     * Write bytes to stream
     * @throws IOException if it was unable to write bytes
     */
    public static void write(byte[] bytes, OutputStream out) throws IOException {
      // The stream is neither flushed nor closed; the caller owns it.
      copy(new ByteArrayInputStream(bytes), out);
    }

    /**
     * Copy all bytes from input to output stream.<br />
     * Input isn't closed.
     * Output isn't flushed or closed.
     * @param in Input stream.
     * @param out Output stream.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
      byte[] buffer = new byte[BUFFER_SIZE];
      int count;
      // Each read returns up to 4096 bytes, and only those are written. The value -1 marks the end
      // of the stream.
      while ((count = in.read(buffer)) != -1) {
        out.write(buffer, 0, count);
      }
    }
}

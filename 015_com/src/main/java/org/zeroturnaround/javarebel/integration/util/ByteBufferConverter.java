package org.zeroturnaround.javarebel.integration.util;

import java.nio.ByteBuffer;

/**
 * Turns the ByteBuffer of a JBoss Modules class transformer into class bytes.
 */
public class ByteBufferConverter {

  /**
   * The remaining bytes of the buffer, read from a duplicate so the buffer's position is kept.
   */
  public static byte[] convert(ByteBuffer buffer) {
    if (buffer == null) {
      return null;
    }
    ByteBuffer copy = buffer.duplicate();
    byte[] result = new byte[copy.remaining()];
    copy.get(result);
    return result;
  }
}

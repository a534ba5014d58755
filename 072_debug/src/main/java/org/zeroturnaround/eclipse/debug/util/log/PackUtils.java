package org.zeroturnaround.eclipse.debug.util.log;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Compact encodings for the JDWP dump file.
 */
final class PackUtils {

  private PackUtils() {
  }

  /**
   * Writes the value 7 bits at a time, lowest bits first; the high bit of each byte marks that
   * more bytes follow. Values 0..127 take one byte, a negative value five.
   */
  static void writeCompactInt(DataOutput out, int value) throws IOException {
    while ((value & ~0x7F) != 0) {
      out.writeByte((value & 0x7F) | 0x80);
      value >>>= 7;
    }
    out.writeByte(value);
  }
}

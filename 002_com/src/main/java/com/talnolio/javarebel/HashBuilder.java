/*
 * Collects strings, ints and booleans as bytes in write order and hashes the whole buffer with
 * MiscUtil.hash32, so the hash depends on both the values and their order.
 */
package com.talnolio.javarebel;

import java.io.ByteArrayOutputStream;

import org.zeroturnaround.javarebel.integration.util.MiscUtil;

class HashBuilder {
  private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

  public void writeString(String text) {
    if (text == null) {
      buffer.write(0);
      return;
    }
    // Non-null text uses the platform default charset and writes no length or terminator, while
    // null writes a single 0 byte.
    byte[] data = text.getBytes();
    buffer.write(data, 0, data.length);
  }

  public void writeStrings(String... items) {
    if (items == null) return;
    for (String item : items) {
      writeString(item);
    }
  }

  public void writeInt(int value) {
    // ByteArrayOutputStream keeps only the low 8 bits of each write, so the int goes out least
    // significant byte first. For example, 0x01020304 is written as 04 03 02 01.
    buffer.write(value >> 0);
    buffer.write(value >> 8);
    buffer.write(value >> 16);
    buffer.write(value >> 24);
  }

  public void writeInts(int... values) {
    if (values == null) return;
    for (int value : values) {
      writeInt(value);
    }
  }

  public void writeBoolean(boolean b) {
    buffer.write(b ? 1 : 0);
  }

  public int computeHash() {
    return MiscUtil.hash32(buffer.toByteArray());
  }
}

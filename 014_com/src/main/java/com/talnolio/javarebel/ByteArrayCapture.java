/*
 * Reads a handled ZIP entry fully into memory; each call replaces the stored bytes, which stay
 * null until the first call.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;

class ByteArrayCapture implements ZipEntryHandler {

  private byte[] bytes;

  private ByteArrayCapture() {
  }

  public void handle(InputStream in, ZipEntry entry) throws IOException {
    bytes = StreamUtil.readBytes(in);
  }

  public byte[] getBytes() {
    return bytes;
  }
}

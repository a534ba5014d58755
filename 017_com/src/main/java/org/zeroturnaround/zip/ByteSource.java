package org.zeroturnaround.zip;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * An entry whose contents are held in memory.
 */
public class ByteSource implements ZipEntrySource {

  private final String path;
  private final byte[] bytes;

  public ByteSource(String path, byte[] bytes) {
    this.path = path;
    this.bytes = bytes;
  }

  public String getPath() {
    return path;
  }

  public InputStream getInputStream() {
    return new ByteArrayInputStream(bytes);
  }
}

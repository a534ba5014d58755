/*
 * Collects the contents of each non-directory zip entry handed to handleEntry. It reads the whole
 * stream into memory and stores the bytes under the entry name in the entries map of the
 * UrlResourceSource it was built with.
 */
package com.talnolio.javarebel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;

class JarEntryCollector implements EntryHandler {
  final UrlResourceSource contents;

  JarEntryCollector(UrlResourceSource parent) {
    contents = parent;
  }

  public void handleEntry(InputStream stream, ZipEntry entry)
      throws IOException {
    if (entry.isDirectory()) {
      return;
    }

    // Read the stream
    byte[] buf = new byte[8194];
    ByteArrayOutputStream out = new ByteArrayOutputStream(8194);

    int i;
    while ((i = stream.read(buf, 0, 8194)) != -1) {
      out.write(buf, 0, i);
    }

    // Store the entry bytes by name
    UrlResourceSource.entriesOf(contents).put(entry.getName(), out.toByteArray());
  }
}

package com.talnolio.javarebel;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Reads an archive as a stream, in the order of its local file headers, so no central directory
 * or file is needed.
 */
class ZipWalker {

  private ZipWalker() {
  }

  /**
   * Hands each entry to handler with the archive stream positioned at the entry's data. The given
   * stream is not closed.
   */
  static void visitLocalFileHeaders(InputStream in, EntryHandler handler) throws IOException {
    ZipInputStream zis = new ZipInputStream(in);
    ZipEntry entry;
    while ((entry = zis.getNextEntry()) != null) {
      handler.handleEntry(zis, entry);
      zis.closeEntry();
    }
  }
}

/*
 * Writes a prepared ZipEntryData as one entry of a ZIP output stream. As a processor it ignores
 * the incoming entry and its stream and writes its own data instead.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class EntryDataWriter implements ZipEntryProcessor {

  private final ZipEntryData data;

  public EntryDataWriter(ZipEntryData data) {
    this.data = data;
  }

  public void process(InputStream entryIn, ZipEntry entry, ZipOutputStream out) throws IOException {
    writeData(data, out);
  }

  static void writeData(ZipEntryData data, ZipOutputStream out) throws IOException {
    out.putNextEntry(data.getEntry());
    InputStream in = data.getInputStream();
    if (in != null) {
      // the entry may have no content
      try {
        StreamUtil.copy(in, out);
      } finally {
        // The data's stream is closed even if copying fails, before closeEntry runs.
        StreamUtil.closeQuietly(in);
      }
    }
    out.closeEntry();
  }
}

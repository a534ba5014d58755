/*
 * Base for processors that rewrite a ZIP entry in memory: the whole entry is read into a byte
 * array, passed to transform, and the result is written as a new entry with the same name.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public abstract class ByteTransformer implements ZipEntryProcessor {

  protected abstract byte[] transform(ZipEntry entry, byte[] origBytes) throws IOException;

  public void process(InputStream entryIn, ZipEntry entry, ZipOutputStream out) throws IOException {
    byte[] transformed = transform(entry, StreamUtil.readBytes(entryIn));
    ByteEntryData newData = null;
    // Only when a subclass overrides keepsTime to return true is the original modification time
    // copied to the new entry.
    if (keepsTime()) {
      newData = new ByteEntryData(entry.getName(), transformed, entry.getTime());
    } else {
      newData = new ByteEntryData(entry.getName(), transformed);
    }
    EntryDataWriter.writeData(newData, out);
  }

  protected boolean keepsTime() {
    return false;
  }
}

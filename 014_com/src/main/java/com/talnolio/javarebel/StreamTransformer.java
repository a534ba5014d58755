/*
 * Base for processors that stream a rewritten entry straight into the ZIP output. A new entry with
 * the same name and the current time is opened, transform writes into it, and it is then closed,
 * so transform must not close out.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public abstract class StreamTransformer implements ZipEntryProcessor {

  protected abstract void transform(ZipEntry entry, InputStream entryIn, OutputStream out) throws IOException;

  public void process(InputStream entryIn, ZipEntry entry, ZipOutputStream out) throws IOException {
    ZipEntry transformedEntry = new ZipEntry(entry.getName());
    transformedEntry.setTime(System.currentTimeMillis());
    out.putNextEntry(transformedEntry);
    transform(entry, entryIn, out);
    out.closeEntry();
  }
}

/*
 * Base for processors that rewrite an entry as text: the entry is read as a string, passed to
 * transform, and re-encoded under the same name.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public abstract class StringTransformer implements ZipEntryProcessor {

  private final String charsetName;

  public StringTransformer() {
    this(null);
  }

  public StringTransformer(String charset) {
    this.charsetName = charset;
  }

  protected abstract String transform(ZipEntry entry, String text) throws IOException;

  public void process(InputStream entryIn, ZipEntry entry, ZipOutputStream out) throws IOException {
    String text = transform(entry, StreamUtil.readString(entryIn, charsetName));
    // A null charset name encodes with the platform default charset.
    byte[] encoded = (charsetName == null ? text.getBytes() : text.getBytes(charsetName));
    EntryDataWriter.writeData(new ByteEntryData(entry.getName(), encoded), out);
  }
}

/*
 * Base for processors that work on files. The entry is copied to a temporary source file,
 * transform writes a temporary target file, and the target's content becomes the new entry under
 * the same name.
 */
package com.talnolio.javarebel;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public abstract class TempFileTransformer implements ZipEntryProcessor {

  protected abstract void transform(ZipEntry entry, File source, File target) throws IOException;

  public void process(InputStream entryIn, ZipEntry entry, ZipOutputStream out) throws IOException {
    File source = null;
    File target = null;
    try {
      source = File.createTempFile("zip", null);
      target = File.createTempFile("zip", null);
      copyToFile(entryIn, source);
      transform(entry, source, target);
      EntryDataWriter.writeData(new FileEntryData(entry.getName(), target), out);
    } finally {
      FileCleaner.deleteQuietly(source);
      FileCleaner.deleteQuietly(target);
    }
  }

  private static void copyToFile(InputStream entryIn, File target) throws IOException {
    BufferedOutputStream bytesOut = new BufferedOutputStream(new FileOutputStream(target));
    try {
      StreamUtil.copy(entryIn, bytesOut);
    } finally {
      StreamUtil.closeQuietly(bytesOut);
    }
  }
}

/*
 * Copies each handled entry into a new ZIP file opened in the constructor at the given compression
 * level. close must be called after the last entry, because ZipOutputStream writes the archive's
 * central directory on close.
 */
package com.talnolio.javarebel;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class ZipFileWriter implements ZipEntryHandler {

  private ZipOutputStream zipOutput;

  private ZipFileWriter(File target, int compressionLevel) {
    try {
      this.zipOutput = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(target)));
      zipOutput.setLevel(compressionLevel);
    } catch (IOException e) {
      ZipUtil.rethrow(e);
    }
  }

  public void handle(InputStream in, ZipEntry entry) throws IOException {
    ZipUtil.copyEntry(entry, in, zipOutput);
  }

  private void closeOutput() {
    try {
      zipOutput.close();
    } catch (IOException e) {
      ZipUtil.rethrow(e);
    }
  }

  static void close(ZipFileWriter writer) {
    writer.closeOutput();
  }
}

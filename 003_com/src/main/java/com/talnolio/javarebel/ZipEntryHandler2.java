/*
 * Zip visitor that extracts each visited entry, file or directory, into a fixed target directory
 * by passing its name and kind to ResourceWriter.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

class ZipEntryHandler2 implements ZipEntryVisitor {
  private final File targetDir;

  ZipEntryHandler2(File targetDir) throws IOException {
    this.targetDir = targetDir;
  }

  public void handleEntry(ZipInputStream zis, ZipEntry entry) throws IOException {
    ResourceWriter.extractToFile(zis, entry.getName(), entry.isDirectory(), targetDir);
  }

}

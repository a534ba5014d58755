/*
 * Writes the content of whichever ZIP entry it is given to one fixed file, ignoring the entry's
 * name; each call targets the same file.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;

class FileWritingHandler implements ZipEntryHandler {

  private final File target;

  public FileWritingHandler(File target) {
    this.target = target;
  }

  public void handle(InputStream in, ZipEntry entry) throws IOException {
    FileCopier.copy(in, target);
  }
}

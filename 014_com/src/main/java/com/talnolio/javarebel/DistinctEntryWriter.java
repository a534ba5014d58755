/*
 * Copies ZIP entries to an output stream only the first time a name is seen; later entries with
 * that name are skipped and logged at debug level. The name set comes from the caller, so it can
 * span several source archives.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class DistinctEntryWriter implements ZipEntryHandler {

  private final Set           entryNames;
  private final ZipOutputStream output;

  DistinctEntryWriter(Set entryNames, ZipOutputStream output) {
    this.entryNames = entryNames;
    this.output = output;
  }

  public void handle(InputStream in, ZipEntry entry) throws IOException {
    if (entryNames.add(entry.getName())) {
      ZipUtil.copyEntry(entry, in, output);
    } else {
      if (ZipUtil.getLog().isDebugEnabled()) {
        ZipUtil.getLog().debug("Duplicate entry: {}", entry.getName());
      }
    }
  }
}

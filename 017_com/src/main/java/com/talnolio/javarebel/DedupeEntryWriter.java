/*
 * Copies zip entries to an output archive only the first time each name appears and logs later
 * duplicates at debug level. The caller owns the name set, so any name already recorded in that
 * set by another handler is skipped here too.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class DedupeEntryWriter implements EntryHandler {
  private final ZipOutputStream zipOut;
  private final Set seenNames;

  DedupeEntryWriter(Set seenNames, ZipOutputStream zipOut) {
    this.seenNames = seenNames;
    this.zipOut = zipOut;
  }

  public void handle(InputStream in, ZipEntry entry) throws IOException {
    // Set.add returns false for a name already present, which is the duplicate test.
    if (seenNames.add(entry.getName())) {
      ZipUtil.writeEntry(entry, in, zipOut);
    } else if (ZipUtil.getLogger().isDebugEnabled()) {
      ZipUtil.getLogger().debug("Duplicate entry: {}", entry.getName());
    }
  }
}

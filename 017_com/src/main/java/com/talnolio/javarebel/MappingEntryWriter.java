/*
 * Copies zip entries to an output archive once per name. When a pending file is registered under
 * an entry's name, that file is written in place of the entry's bytes and removed from the map, so
 * the entries left in the map afterwards are the ones never met in the input.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class MappingEntryWriter implements EntryHandler {
  private final ZipOutputStream zipOut;
  private final Set seenNames;
  private final Map pendingFiles;

  MappingEntryWriter(Set seenNames, Map pendingFiles, ZipOutputStream zipOut) {
    this.seenNames = seenNames;
    this.pendingFiles = pendingFiles;
    this.zipOut = zipOut;
  }

  public void handle(InputStream in, ZipEntry entry) throws IOException {
    if (seenNames.add(entry.getName())) {
      // The pending file is taken only on a name's first appearance; later duplicates leave the
      // map untouched.
      PendingFile pendingFile = (PendingFile) pendingFiles.remove(entry.getName());
      if (pendingFile != null) {
        ZipUtil.writePendingFile(pendingFile, zipOut);
      } else {
        ZipUtil.writeEntry(entry, in, zipOut);
      }
    } else if (ZipUtil.getLogger().isDebugEnabled()) {
      ZipUtil.getLogger().debug("Duplicate entry: {}", entry.getName());
    }
  }
}

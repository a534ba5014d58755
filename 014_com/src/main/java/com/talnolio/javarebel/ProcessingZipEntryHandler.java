/*
 * Rewrites an archive entry by entry. An entry whose name has a ZipEntryProcessor is handed to it,
 * others are copied unchanged, and repeated names after the first are skipped.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class ProcessingZipEntryHandler implements ZipEntryHandler {

  private final Map           processors;
  private final int           total;
  private final ZipOutputStream output;

  /**
   * Names already seen for this archive.
   */
  private final Set           seenNames = new HashSet();

  public ProcessingZipEntryHandler(NamedProcessor[] procs, ZipOutputStream output) {
    this.processors = ZipUtil.mapProcessors(procs);
    total = processors.size();
    this.output = output;
  }

  public void handle(InputStream in, ZipEntry entry) throws IOException {
    if (seenNames.add(entry.getName())) {
      // Removing the processor lowers the map size that hasUnprocessed compares with total.
      ZipEntryProcessor proc = (ZipEntryProcessor) processors.remove(entry.getName());
      if (proc != null) {
        proc.process(in, entry, output);
      } else {
        ZipUtil.copyEntry(entry, in, output);
      }
    } else {
      if (ZipUtil.getLog().isDebugEnabled()) {
        ZipUtil.getLog().debug("Duplicate entry: {}", entry.getName());
      }
    }
  }

  public boolean hasUnprocessed() {
    // True once at least one processor has been applied: with 3 processors and one entry matched,
    // the size is 2, which is below 3.
    return processors.size() < total;
  }
}

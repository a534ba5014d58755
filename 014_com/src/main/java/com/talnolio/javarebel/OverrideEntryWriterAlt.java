/*
 * For each new entry name, writes the override from the map if one exists and otherwise copies the
 * original entry. Repeated names are skipped with a debug log, and used overrides are removed from
 * the map.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class OverrideEntryWriterAlt implements ZipEntryHandler {

  private final Set           entryNames;
  // name-content pairs; entries are removed from the map once written
  private final Map           overrides;
  private final ZipOutputStream output;

  OverrideEntryWriterAlt(Set entryNames, Map overrides, ZipOutputStream output) {
    this.entryNames = entryNames;
    this.overrides = overrides;
    this.output = output;
  }

  public void handle(InputStream in, ZipEntry entry) throws IOException {
    // The name is recorded before the override lookup, so a later duplicate is skipped even after
    // its override was written.
    if (entryNames.add(entry.getName())) {
      ZipEntryData override = (ZipEntryData) overrides.remove(entry.getName());
      if (override != null) {
        ZipUtil.writeData(override, output);
      } else {
        ZipUtil.copyEntry(entry, in, output);
      }
    } else {
      if (ZipUtil.getLog().isDebugEnabled()) {
        ZipUtil.getLog().debug("Duplicate entry: {}", entry.getName());
      }
    }
  }
}

/*
 * Zip entry handler for a full extraction. Every entry that resolves inside outputDir is written
 * out unconditionally, and its timestamp is recorded into entryTimes. That map later serves as the
 * baseline for cached re-extraction.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.ZipEntry;

final class ExtractingEntryHandler implements EntryHandler {
    final Map entryTimes;
    final File outputDir;
    
    ExtractingEntryHandler(Map entryTimes, File outputDir) {
      this.entryTimes = entryTimes;
      this.outputDir = outputDir;
    }
    
    public void handleEntry(InputStream stream, ZipEntry entry) throws IOException {
      String path = entry.getName();
      // Entries resolving outside outputDir are logged and skipped, and they leave no entry in
      // entryTimes.
      if (!isWithin(outputDir, path)) {
        ZipExtractor.log.errorEcho("Skipping entry '" + path + "' outside of directory '" + outputDir + "'");
        return;
      }
      Long time = null;
      if (entry.getTime() != -1) {
        time = new Long(entry.getTime());
      }
      entryTimes.put(path, time);
      // The timestamp is already recorded before the write. Write failures are not caught here;
      // they propagate as IOException to whoever calls handleEntry.
      RebelFileUtil.extractFile(stream, path, entry.isDirectory(), outputDir);
    }
    
    private static boolean isWithin(File dir, String path) throws IOException {
      String base = dir.getCanonicalPath();
      String target = new File(dir, path).getCanonicalPath();
      String prefix = base.endsWith(File.separator) ? base : base + File.separator;
      return target.equals(base) || target.startsWith(prefix);
    }
    
  }

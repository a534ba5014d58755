/*
 * Zip entry handler for re-extraction. It records each entry's timestamp into entryTimes and
 * writes the entry under outputDir only when that timestamp is unknown or differs from the one in
 * cachedTimes. Entries unchanged since the earlier extraction are not rewritten.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.ZipEntry;

final class CachedExtractor implements EntryHandler {
  
  final Map entryTimes;
  final Map cachedTimes;
  final File outputDir;
  
  CachedExtractor(Map entryTimes, Map cachedTimes, File outputDir) {
    this.entryTimes = entryTimes;
    this.cachedTimes = cachedTimes;
    this.outputDir = outputDir;
  }
  
  public void handleEntry(InputStream stream, ZipEntry entry) throws IOException {
    String path = entry.getName();
    // Entries whose canonical target falls outside outputDir (for example a name containing ../)
    // are logged and skipped, and they are not recorded in entryTimes.
    if (!isWithin(outputDir, path)) {
      ZipExtractor.log.errorEcho("Skipping entry '" + path + "' outside of directory '" + outputDir + "'");
      return;
    }
    // ZipEntry.getTime returns -1 when no time is set; that becomes null, which always forces
    // extraction.
    Long time = null;
    if (entry.getTime() != -1) {
      time = new Long(entry.getTime());
    }
    entryTimes.put(path, time);
    if (time == null || !time.equals(cachedTimes.get(path))) {
      try {
        RebelFileUtil.extractFile(stream, path, entry.isDirectory(), outputDir);
      }
      catch (IOException e) {
        ZipExtractor.log.errorEcho("Could not write file '" + new File(outputDir, path) + "'", e);
        // A failed write stores null, so the next pass finds no matching time and tries the write
        // again.
        entryTimes.put(path, null);
      }
    }
  }
  
  /**
   * Compares canonical paths. Appending the separator stops a sibling such as /out2 from matching
   * a base of /out.
   */
  private static boolean isWithin(File dir, String path) throws IOException {
    String base = dir.getCanonicalPath();
    String target = new File(dir, path).getCanonicalPath();
    String prefix = base.endsWith(File.separator) ? base : base + File.separator;
    return target.equals(base) || target.startsWith(prefix);
  }
  
}

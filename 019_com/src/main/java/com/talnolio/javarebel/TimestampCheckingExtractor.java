/*
 * Zip entry handler that writes an entry under outputDir only when its timestamp is unknown or
 * differs from the one stored in entryTimes. It only reads entryTimes and never updates it.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.ZipEntry;

final class TimestampCheckingExtractor implements EntryHandler {
    final Map entryTimes;
    final File outputDir;
    
    TimestampCheckingExtractor(Map entryTimes, File outputDir) {
      this.entryTimes = entryTimes;
      this.outputDir = outputDir;
    }
    
    public void handleEntry(InputStream stream, ZipEntry entry) throws IOException {
      String path = entry.getName();
      // As in the other handlers, the canonical target must be outputDir itself or lie under it.
      if (!isWithin(outputDir, path)) {
        ZipExtractor.log.errorEcho("Skipping entry '" + path + "' outside of directory '" + outputDir + "'");
        return;
      }
      Long time = null;
      if (entry.getTime() != -1) {
        time = new Long(entry.getTime());
      }
      // Example: a stored time of 1000 and an entry time of 1000 skip the write; an entry time of
      // 2000, or none (-1), causes it.
      if (time == null || !time.equals(entryTimes.get(path))) {
        try {
          RebelFileUtil.extractFile(stream, path, entry.isDirectory(), outputDir);
        }
        catch (IOException e) {
          // Write failures are logged and swallowed here, so handleEntry returns normally.
          ZipExtractor.log.errorEcho("Could not write file '" + new File(outputDir, path) + "'", e);
        }
      }
    }
    
    private static boolean isWithin(File dir, String path) throws IOException {
      String base = dir.getCanonicalPath();
      String target = new File(dir, path).getCanonicalPath();
      String prefix = base.endsWith(File.separator) ? base : base + File.separator;
      return target.equals(base) || target.startsWith(prefix);
    }
    
  }

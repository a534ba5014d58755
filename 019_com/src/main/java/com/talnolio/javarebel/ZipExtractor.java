/*
 * Extracts a zip into a directory, using a different entry handler per method. extract writes
 * every entry and returns each entry's timestamp. extractWithCache rewrites only entries changed
 * against a previous timestamp map and returns a fresh map. extractChanged does the same
 * comparison but produces no map.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class ZipExtractor {
  
  /**
   * Shared with the entry handlers, which log skipped and failed entries through it.
   */
  static final RebelLogger log = RebelLogger.getInstance("Core");
  
  public static Map<String, Long> extract(File zipFile, File toDir) {
    if (log.isInfoEnabled()) log.info("Extracting '" + zipFile + "' to directory '" + toDir + "'...");
    // The LinkedHashMap keeps entries in the order the walk reports them.
    Map<String,Long> timestamps = new LinkedHashMap<String, Long>();    
    ZipUtil.walk(zipFile, new ExtractingEntryHandler(timestamps, toDir) );
    if (log.isInfoEnabled()) log.info("Extracting done for '" + zipFile + "'");
    return timestamps;
  }
  
  public static void extractChanged(File zipFile, Map<String, Long> timestamps, File toDir) {
    ZipUtil.walk(zipFile, new TimestampCheckingExtractor(timestamps, toDir));
  }
  
  public static Map<String, Long> extractWithCache(File zipFile, Map<String, Long> timestamps, File toDir) {
    
    if (log.isInfoEnabled()) log.info("Extracting (with chace) '" + zipFile + "' to directroy '" + toDir + "'...");
    
    Map<String,Long> currentTimestamps = new LinkedHashMap<String, Long>();
    
    // The old map is only read. The result holds only the entries seen in this walk, so paths
    // removed from the archive are absent from it.
    ZipUtil.walk(zipFile, new CachedExtractor(currentTimestamps, timestamps, toDir));
    
    if (log.isInfoEnabled()) log.info("Extracting (with chace) done for '" + zipFile + "'");
    
    return currentTimestamps;
  }

}

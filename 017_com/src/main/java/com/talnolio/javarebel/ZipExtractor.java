/*
 * Runs one incremental extraction of an archive into target and returns the new name-to-timestamp
 * map, which is passed back as oldEntries on the next call.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class ZipExtractor {

  private static final RebelLog log = RebelLog.getInstance("Core");

  public static Map extract(File dir, Map oldEntries, File target) {
    if(log.isInfoEnabled()) {
      log.info("Extracting (with chace) '" + dir + "' to directroy '" + target + "'...");
    }
    // LinkedHashMap keeps the entries in archive order.
    Map map = new LinkedHashMap();
    ZipUtil.iterate(dir, new ZipExtractCallback(map, oldEntries, target));
    if(log.isInfoEnabled()) {
      log.info("Extracting (with chace) done for '" + dir + "'");
    }
    return map;
  }

  static RebelLog getLog(){
    return log;
  }
  
}

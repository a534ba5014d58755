package com.talnolio.javarebel;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Unpacks archives into a directory and tracks entry timestamps, so later calls can rewrite only
 * the entries that changed.
 */
public class ResourceExtractor {

  static final CoreLogger LOG = CoreLogger.getInstance("Core");

  /**
   * Extracts all the entries from a given archive
   *
   * @param archive   The archive to extract
   * @param targetDir Target dir where to extract the archive
   * @return times The Map with last modified timestamps for each extracted file
   */
  public static Map<String, Long> extractAll(File archive, File targetDir) {
    if (LOG.isInfoEnabled()) {
      LOG.info("Extracting '" + archive + "' to directory '" + targetDir + "'...");
    }
    // LinkedHashMap keeps archive order. Entries without a time map to null.
    Map<String, Long> times = new LinkedHashMap<String, Long>();
    org.zeroturnaround.zip.ZipUtil.iterate(archive, new ExtractAllCallback(times, targetDir));
    if (LOG.isInfoEnabled()) {
      LOG.info("Extracting done for '" + archive + "'");
    }
    return times;
  }

  /**
   * Extracts all the entries from a given archive that have different timestamp than
   * the timestamp in timestamps Map - meaning all the entries that have changed should
   * be extracted.
   *
   * @param archive    The archive to extract
   * @param timestamps The entry timestamp Map that is used to compare against to detect if entry has changed.
   * @param targetDir  Target dir where to extract the archive
   */
  public static void extractChanged(File archive, Map<String, Long> timestamps, File targetDir) {
    // Returns no timestamps; the given map is only read, so repeated calls compare against the
    // same old times.
    org.zeroturnaround.zip.ZipUtil.iterate(archive, new ExtractChangedCallback(timestamps, targetDir));
  }

  /**
   * Extracts all the entries from a given archive that have different timestamp than
   * the timestamp in timestamps Map - meaning all the entries that have changed should
   * be extracted. The timestamps of all entries are returned.
   *
   * @param archive    The archive to extract
   * @param timestamps The entry timestamp Map that is used to compare against to detect if entry has changed.
   * @param targetDir  Target dir where to extract the archive
   * @return times New Map with entry name as key and the entry time as value
   */
  public static Map<String, Long> extractCached(File archive, Map<String, Long> timestamps, File targetDir) {
    if (LOG.isInfoEnabled()) {
      LOG.info("Extracting (with chace) '" + archive + "' to directroy '" + targetDir + "'...");
    }
    // This fresh map is meant to replace the caller's. Entries gone from the archive are absent
    // from it, and nothing here deletes their files.
    Map<String, Long> times = new LinkedHashMap<String, Long>();

    org.zeroturnaround.zip.ZipUtil.iterate(archive, new ExtractCachedCallback(times, timestamps, targetDir));
    if (LOG.isInfoEnabled()) {
      LOG.info("Extracting (with chace) done for '" + archive + "'");
    }
    return times;
  }

}

/*
 * Extracts only the zip entries whose time differs from an earlier run's map, and writes each
 * entry's current time into a new map for the next run. A failure on one entry, including a path
 * outside the target directory, is logged and skipped so the rest of the archive is still
 * processed.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.ZipEntry;

final class ExtractCachedCallback implements org.zeroturnaround.zip.ZipEntryCallback {
  final Map newTimes;
  final Map oldTimes;
  final File targetDir;

  ExtractCachedCallback(Map newTimes, Map oldTimes, File targetDir) {
    this.newTimes = newTimes;
    this.oldTimes = oldTimes;
    this.targetDir = targetDir;
  }

  public void process(InputStream in, ZipEntry entry) throws IOException {
    final String name = entry.getName();
    Long newTime = null;
    if (entry.getTime() != -1) {
      newTime = entry.getTime();
    }
    newTimes.put(name, newTime);

    // A missing time (null) always forces extraction. Otherwise the entry is skipped only when the
    // old map holds the same time: old 1000 and new 1000 skips, while a new entry has no old time
    // and is extracted.
    if (newTime == null || !newTime.equals(oldTimes.get(name))) {
      try {
        checkEntryPath(targetDir, name);
        RebelFileUtil.extractFile(in, name, entry.isDirectory(), targetDir);
      } catch (IOException e) {
        // if can't extract one file, try to proceed to extract other files
        ResourceExtractor.LOG.errorEcho("Could not write file '" + new File(targetDir, name) + "'", e);
        // Storing null for a failed entry makes the next run try it again, because a null time is
        // never treated as unchanged.
        newTimes.put(name, null);
      }
    }
  }

  private static void checkEntryPath(File targetDir, String name) throws IOException {
    File base = targetDir.getCanonicalFile();
    File target = new File(base, name).getCanonicalFile();
    String basePath = base.getPath();
    if (!basePath.endsWith(File.separator)) {
      basePath += File.separator;
    }
    if (!target.equals(base) && !target.getPath().startsWith(basePath)) {
      throw new IOException("Entry '" + name + "' is outside of target directory '" + targetDir + "'");
    }
  }
}

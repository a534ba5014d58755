/*
 * Used by ResourceExtractor.extractAll to unpack a whole archive under one directory while filling
 * the caller's map with a timestamp per entry name.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.ZipEntry;

/**
 * Writes every entry and records its time. Any IOException, including a rejected path, propagates
 * out of process.
 */
final class ExtractAllCallback implements org.zeroturnaround.zip.ZipEntryCallback {
  final Map times;
  final File targetDir;

  ExtractAllCallback(Map times, File targetDir) {
    this.times = times;
    this.targetDir = targetDir;
  }

  public void process(InputStream in, ZipEntry entry) throws IOException {
    final String name = entry.getName();
    // ZipEntry.getTime returns -1 when the entry carries no time, and that case is stored as null.
    // The time is put before the path check, so an entry rejected below still appears in the map.
    Long newTime = null;
    if (entry.getTime() != -1) {
      newTime = entry.getTime();
    }
    times.put(name, newTime);
    checkEntryPath(targetDir, name);
    RebelFileUtil.extractFile(in, name, entry.isDirectory(), targetDir);
  }

  private static void checkEntryPath(File targetDir, String name) throws IOException {
    File base = targetDir.getCanonicalFile();
    File target = new File(base, name).getCanonicalFile();
    String basePath = base.getPath();
    // The separator is appended so that a sibling such as /t2/x does not pass as inside /t. With
    // base /t, entry a/b resolves to /t/a/b and is accepted, while ../x resolves to /x and is
    // rejected.
    if (!basePath.endsWith(File.separator)) {
      basePath += File.separator;
    }
    if (!target.equals(base) && !target.getPath().startsWith(basePath)) {
      throw new IOException("Entry '" + name + "' is outside of target directory '" + targetDir + "'");
    }
  }
}

package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

class ZipEntryHandler implements ZipEntryVisitor {

  private final Map timestamps;

  private final File targetDir;

  ZipEntryHandler(Map timestamps, File targetDir) throws IOException {
    this.timestamps = timestamps;
    this.targetDir = targetDir;
  }

  public void handleEntry(ZipInputStream zipinputstream, ZipEntry zipentry) throws IOException {
    final String name = zipentry.getName();
    if (!isWithinTarget(name)) {
      throw new IOException("Zip entry is outside of the target directory: " + name);
    }
    Long timestamp = null;
    if (zipentry.getTime() != -1) {
      timestamp = new Long(zipentry.getTime());
    }
    timestamps.put(name, timestamp);
    FileUtils.extractToFile(zipinputstream, name, zipentry.isDirectory(), targetDir);
  }

  private boolean isWithinTarget(String name) throws IOException {
    File base = (targetDir == null ? new File("") : targetDir).getCanonicalFile();
    File entry = new File(base, name).getCanonicalFile();
    String basePath = base.getPath();
    String entryPath = entry.getPath();
    if (entryPath.equals(basePath)) {
      return true;
    }
    String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    return entryPath.startsWith(prefix);
  }

}

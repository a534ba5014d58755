package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts zip files entries into given target directory.
 */
class ZipEntryExtractor implements ZipEntryVisitor {
  private static final RebelLogger LOG = RebelLogger.getInstance("Core");

  private final Map timestamps;
  private final File targetDirectory;

  ZipEntryExtractor(Map timestamps, File targetDirectory) {
    this.timestamps = timestamps;
    this.targetDirectory = targetDirectory;
  }

  public void extract(ZipInputStream stream, ZipEntry entry) throws IOException {
    String targetPath = entry.getName();
    Long existing = null;
    // null stands for an unknown modification time
    if (entry.getTime() != -1) {
      existing = new Long(entry.getTime());
    }
    // An entry is skipped only when its time is known and equals the recorded time for its name,
    // so the map values must be Long. A time of -1 always extracts.
    if (existing == null || !existing.equals(timestamps.get(targetPath))) {
      try {
        // Names whose canonical path leaves targetDirectory, such as "../x", are refused. That
        // failure is logged like a write error and nothing is thrown.
        if (!isInsideTargetDirectory(targetPath)) {
          throw new IOException("Entry '" + targetPath + "' is outside of the target directory");
        }
        FileUtils.extractToFile(stream, targetPath, entry.isDirectory(), targetDirectory);
      }
      catch (IOException e) {
        RebelLogger.echo("JRebel: Could not write file '" + new File(targetDirectory, targetPath) + "':");
        LOG.errorEcho(e);
      }
    }
  }

  /**
   * Walks up from the canonical target and returns true once an ancestor equals the canonical
   * base. A null targetDirectory means the working directory.
   */
  private boolean isInsideTargetDirectory(String path) throws IOException {
    File base = (targetDirectory == null ? new File("") : targetDirectory).getCanonicalFile();
    File target = new File(targetDirectory, path).getCanonicalFile();
    for (File f = target; f != null; f = f.getParentFile()) {
      if (f.equals(base)) {
        return true;
      }
    }
    return false;
  }
}

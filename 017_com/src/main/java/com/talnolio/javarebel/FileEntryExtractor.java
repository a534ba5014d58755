/*
 * Extracts zip entries into a target directory, renaming each through a PathMapper and skipping
 * entries it maps to null. Each destination is resolved canonically and rejected with an
 * IOException if it falls outside the target directory.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;

class FileEntryExtractor implements EntryHandler
{
  private final File targetDir;

  private final PathMapper pathMapper;

  public FileEntryExtractor(File targetDir, PathMapper pathMapper)
  {
    this.targetDir = targetDir;
    this.pathMapper = pathMapper;
  }

  public void handle(InputStream in, ZipEntry entry) throws IOException
  {
    String mapped = pathMapper.map(entry.getName());
    if (mapped != null) {
      File targetFile = new File(targetDir, mapped);
      // The destination is checked before any directory is created or any file is written.
      checkDestination(entry.getName(), targetFile);

      if (entry.isDirectory()) {
        FileUtil2.ensureDir(targetFile);
      } else {
        // The parent directory is created first, since the entry may sit in folders that have no
        // directory entries of their own.
        FileUtil2.ensureDir(targetFile.getParentFile());
        if (ZipUtil.getLogger().isDebugEnabled() && targetFile.exists()) {
          ZipUtil.getLogger().debug("Overwriting file '{}'.", entry.getName());
        }
        StreamUtil2.writeToFile(in, targetFile);
      }
    }
  }

  private void checkDestination(String name, File targetFile) throws IOException
  {
    // A null target dir falls back to the current working directory.
    File base = targetDir != null ? targetDir : new File("");
    String basePath = base.getCanonicalPath();
    String targetPath = targetFile.getCanonicalPath();
    // The trailing separator makes "/out" reject "/output/x"; the equality test still accepts an
    // entry that maps onto the target dir itself.
    String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
      throw new IOException("Entry '" + name + "' is outside of the target dir: " + targetPath);
    }
  }
}

/*
 * Extracts ZIP entries into a target directory, renaming each through an EntryNameMapper and
 * creating directories as needed; entries the mapper maps to null are skipped.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;

class DirectoryExtractor implements ZipEntryHandler {

  private final File targetDir;
  private final EntryNameMapper nameMapper;

  public DirectoryExtractor(File targetDir, EntryNameMapper nameMapper) {
    this.targetDir = targetDir;
    this.nameMapper = nameMapper;
  }
  
  public void handle(InputStream in, ZipEntry entry) throws IOException {
    String name = nameMapper.mapName(entry.getName());
    if (name != null) {
      File file = new File(targetDir, name);
      // Rejects names that resolve outside the target: for example, '../x' under /tmp/out
      // canonicalizes to /tmp/x and throws before anything is written.
      if (!isInside(targetDir, file)) {
        throw new ZipException("Entry '" + entry.getName() + "' resolves outside of the target directory.");
      }
      if (entry.isDirectory()) {
        FileCleaner.makeDirs(file);
      } else {
        FileCleaner.makeDirs(file.getParentFile());
        if (ZipUtil.getLog().isDebugEnabled() && file.exists()) {
          ZipUtil.getLog().debug("Overwriting file '{}'.", entry.getName());
        }
        FileCopier.copy(in, file);
      }
    }
  }

  private static boolean isInside(File dir, File file) throws IOException {
    String base = dir.getCanonicalPath();
    String path = file.getCanonicalPath();
    // The separator suffix keeps a sibling such as /tmp/out2 from passing the prefix test for
    // /tmp/out.
    String prefix = base.endsWith(File.separator) ? base : base + File.separator;
    return path.equals(base) || path.startsWith(prefix);
  }
}

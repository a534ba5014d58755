package org.zeroturnaround.jrebel.ide.common.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * File checks of the IDE side.
 */
public final class FileUtils {

  private FileUtils() {
  }

  /**
   * Checks that the folder and the entries right in it can be read and written.
   *
   * @param folder the JRebel base folder
   * @param timeoutMillis the check stops after this long, keeping what it found so far
   * @return the paths that cannot be read or written, empty when all is well
   */
  public static List<String> isJRebelFolderOk(File folder, long timeoutMillis) {
    List<String> violators = new ArrayList<String>();
    long deadline = System.currentTimeMillis() + timeoutMillis;
    check(folder, violators);
    File[] children = folder.listFiles();
    if (children != null) {
      for (File child : children) {
        if (System.currentTimeMillis() > deadline) {
          break;
        }
        check(child, violators);
      }
    }
    return violators;
  }

  private static void check(File file, List<String> violators) {
    if (file.exists() && (!file.canRead() || !file.canWrite())) {
      violators.add(file.getAbsolutePath());
    }
  }
}

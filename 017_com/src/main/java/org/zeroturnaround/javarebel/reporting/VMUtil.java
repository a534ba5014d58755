package org.zeroturnaround.javarebel.reporting;

import java.io.File;

public class VMUtil {
  private static final String DOCKER_INIT = ".dockerinit";
  private static final String USER_NAME_PROPERTY = "user.name";
  private static final String VAGRANT_DEFAULT_USER = "vagrant";
  private static final String VAGRANT_DEFAULT_SHARED_DIR = "vagrant";

  public static boolean runsInDocker() {
    // Only single-root file systems are checked, so a multi-drive Windows host always reports
    // false.
    File root = getSingleFSRoot();
    if (root != null) {
      try {
        return new File(root, DOCKER_INIT).exists();
      } catch (SecurityException e) {
        return false;
      }
    }
    return false;
  }

  public static boolean isVagrantDetected() {
    try {
      // A missing user.name compares unequal, so the check falls through to the file system.
      if (VAGRANT_DEFAULT_USER.equalsIgnoreCase(System.getProperty(USER_NAME_PROPERTY))) {
        return true;
      }
    } catch (SecurityException e) {
      // ignored, fall back to the file system check
    }

    File[] roots = File.listRoots();
    if (roots != null) {
      for (File fs : roots) {
        try {
          // Any root containing a "vagrant" entry, file or directory, counts as a match.
          if (new File(fs, VAGRANT_DEFAULT_SHARED_DIR).exists()) {
            return true;
          }
        } catch (SecurityException e) {
          // ignored, try the next root
        }
      }
    }

    return false;
  }

  private static File getSingleFSRoot() {
    File[] roots = File.listRoots();
    // Only a file system with a single root is checked for a docker container
    if (roots != null && roots.length == 1) {
      return roots[0];
    }
    return null;
  }
}

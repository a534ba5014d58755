package com.talnolio.javarebel;

import java.io.File;

/**
 * Where the registered applications are kept on disk: one directory per application under
 * "apps" in the agent's writable directory, holding its application.info and its work, prepare
 * and backup directories.
 */
public class AppDirectories {

  public static File getAppsDirectory() {
    return new File(RebelEnvironment.getWritableDir(), "apps");
  }

  public static File getAppDirectory(String id) {
    return new File(getAppsDirectory(), toDirectoryName(id));
  }

  public static File getApplicationInfoFile(String id) {
    return new File(getAppDirectory(id), "application.info");
  }

  public static File getWorkDirectory(String id) {
    return new File(getAppDirectory(id), "work");
  }

  public static File getPrepareDirectory(String id) {
    return new File(getAppDirectory(id), "prepare");
  }

  public static File getBackupDirectory(String id) {
    return new File(getAppDirectory(id), "backup");
  }

  /** The id with every character that is not a letter, digit, '.', '-' or '_' made '_'. */
  public static String toDirectoryName(String id) {
    return id.replaceAll("[^A-Za-z0-9._-]", "_");
  }
}

/*
 * Decides where the boot jar lives and whether it counts as temporary. locate tries each source in
 * a fixed order and takes the first that yields a file. It then makes that path absolute and
 * creates its parent directories.
 */
package com.talnolio.javarebel;

import java.io.File;

import org.zeroturnaround.javarebel.integration.util.MiscUtil;

class BootstrapConfig {

  private static final String BOOT_JAR_NAME = "rebelboot.jar";

  private final File file;
  private final boolean temporary;

  private BootstrapConfig(File file, boolean temporary) {
    this.file = file;
    this.temporary = temporary;
  }

  public File getFile() {
    return file;
  }

  public boolean isTemporary() {
    return temporary;
  }

  /**
   * The order is: rebel.griffin.bootstrap_path_rel under user.home, rebel.griffin.bootstrap_path,
   * rebel.bootstrap, a matching -Xbootclasspath/p: VM argument, then java.io.tmpdir/rebelboot.jar.
   * Only the rebel.bootstrap and temp-directory results are marked temporary. The last fallback
   * never returns null, so found is non-null at getAbsoluteFile.
   */
  public static BootstrapConfig locate() {
    boolean temporary = false;
    File found = fromHomeProperty();
    if (found == null) {
      found = fromBootPathProperty();
    }
    if (found == null) {
      found = fromRebelBootstrapProperty();
      temporary = found != null;
    }
    if (found == null) {
      found = fromVmArguments();
    }
    if (found == null) {
      found = fromTempDirectory();
      temporary = true;
    }
    File file = found.getAbsoluteFile();
    ensureParentDirs(file);
    return new BootstrapConfig(file, temporary);
  }

  private static File fromHomeProperty() {
    String bootfile_flag = System.getProperty("rebel.griffin.bootstrap_path_rel");
    if (bootfile_flag != null) {
      return new File(System.getProperty("user.home"), bootfile_flag);
    }
    return null;
  }

  private static File fromBootPathProperty() {
    String bootfile_flag = System.getProperty("rebel.griffin.bootstrap_path");
    if (bootfile_flag != null) {
      return new File(bootfile_flag);
    }
    return null;
  }

  private static File fromRebelBootstrapProperty() {
    String bootfile_flag = System.getProperty("rebel.bootstrap");
    if (bootfile_flag != null) {
      return new File(bootfile_flag);
    }
    return null;
  }

  private static File fromVmArguments() {
    for (String argument : MiscUtil.getVmArguments()) {
      int length = "-Xbootclasspath/p:".length();
      // The prefix match is case-sensitive but the jar name is matched in lower case. So
      // "-Xbootclasspath/p:/opt/RebelBoot.jar " yields the file "/opt/RebelBoot.jar", with the
      // trailing space trimmed.
      if (argument.startsWith("-Xbootclasspath/p:") && argument.toLowerCase().contains(BOOT_JAR_NAME)) {
        return new File(argument.substring(length).trim());
      }
    }
    return null;
  }

  private static File fromTempDirectory() {
    return new File(System.getProperty("java.io.tmpdir"), BOOT_JAR_NAME);
  }

  private static void ensureParentDirs(File file) {
    file = file.getAbsoluteFile();
    try {
      // Directories are made only for a missing file, and any failure is ignored, so locate still
      // returns a config.
      if (!file.exists()) {
        file.getParentFile().mkdirs();
      }
    } catch (Exception e) {
      // ignore;
    }
  }

}

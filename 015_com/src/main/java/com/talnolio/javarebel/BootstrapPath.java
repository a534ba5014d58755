package com.talnolio.javarebel;

import java.io.File;

import org.zeroturnaround.javarebel.integration.util.MiscUtil;

/** Handles the decision on the bootstrap jar placement for griffin. */
class BootstrapPath {

  private static final String BOOT_JAR_NAME = "rebelboot.jar";

  private final File file;
  private final boolean fallback;

  private BootstrapPath(File file, boolean fallback) {
    this.file = file;
    this.fallback = fallback;
  }

  /** Returns the chosen location of the bootstrap jar file. */
  public File getFile() {
    return file;
  }

  /**
   * Returns {@code true} if the path was taken from the {@code rebel.bootstrap}
   * system property or from the temp directory fallback.
   */
  public boolean isFallback() {
    return fallback;
  }

  /**
   * Sources are tried in order and the first non-null one wins: the relative property, the
   * absolute property, rebel.bootstrap, the VM arguments, then the temp dir. Only rebel.bootstrap
   * and the temp dir mark the result as a fallback.
   */
  public static BootstrapPath locate() {
    boolean fromFallback = false;
    File file;

    file = fromRelativeProperty();

    if (file == null) {
      file = fromAbsoluteProperty();
    }

    if (file == null) {
      file = fromBootstrapProperty();
      // An unset rebel.bootstrap leaves the flag false, so a later match from the VM arguments is
      // not a fallback.
      fromFallback = (file != null);
    }

    if (file == null) {
      file = fromVmArguments();
    }

    if (file == null) {
      file = fromTempDir();
      fromFallback = true;
    }

    // The file is never null here, because fromTempDir always returns a File.
    file = file.getAbsoluteFile();
    ensureParentDir(file);

    return new BootstrapPath(file, fromFallback);
  }

  /**
   * Resolves the {@code rebel.griffin.bootstrap_path_rel} system property
   * against {@code user.home}.
   *
   * @return the file based on {@code user.home} and the relative path used
   *         or null if the property is not set.
   */
  private static File fromRelativeProperty() {
    String relPath = System.getProperty("rebel.griffin.bootstrap_path_rel");
    return (relPath != null ? new File(System.getProperty("user.home"), relPath) : null);
  }

  /**
   * Uses the path given by the {@code rebel.griffin.bootstrap_path}
   * system property.
   *
   * @return the file based on the path used or null if the property is not set.
   */
  private static File fromAbsoluteProperty() {
    String path = System.getProperty("rebel.griffin.bootstrap_path");
    return (path != null ? new File(path) : null);
  }

  /**
   * Uses the path given by the {@code rebel.bootstrap} system property.
   *
   * @return the file based on the property value or null if it is not set.
   */
  private static File fromBootstrapProperty() {
    String path = System.getProperty("rebel.bootstrap");
    return (path != null ? new File(path) : null);
  }

  /**
   * Determines the path to rebelboot.jar from the VM arguments.
   *
   * @return the file based on the VM argument or {@code null} if it was not found.
   */
  private static File fromVmArguments() {
    for (String argument : MiscUtil.getVmArguments()) {
      if (argument.startsWith("-Xbootclasspath/p:") && argument.toLowerCase().contains(BOOT_JAR_NAME)) {
        // Everything after the prefix is taken as the path. For example,
        // "-Xbootclasspath/p:/opt/rebelboot.jar " gives "/opt/rebelboot.jar".
        return new File(argument.substring("-Xbootclasspath/p:".length()).trim());
      }
    }

    return null;
  }

  /**
   * Places the bootstrap jar under {@code java.io.tmpdir}.
   *
   * @return the bootstrap jar file in the temp directory.
   */
  private static File fromTempDir() {
    return new File(System.getProperty("java.io.tmpdir"), BOOT_JAR_NAME);
  }

  private static void ensureParentDir(File file) {
    file = file.getAbsoluteFile();

    // The parent directory is created only when the file is missing. Any failure is swallowed, so
    // callers must not assume the directory exists.
    try {
      if (!file.exists()) {
        file.getParentFile().mkdirs();
      }
    } catch (Exception ignored) {
      // ignored
    }
  }
}

/*
 * Chooses and checks the directory for metadata files. resolveMetadataDir prefers the
 * rebel.metadata.path property when isWritable accepts it, and otherwise uses rebel.base, then the
 * REBEL_BASE environment variable, then a fixed subdirectory of user.home, creating it if absent.
 * MetadataDirHolder runs this once, and getMetadataDir returns that result. isWritable may itself
 * create the directory and writes then deletes a probe file, and ensureWritable ends the JVM when
 * the probe fails.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;

/**
 * Directory holding JRebel files.
 *
 */
public class MetadataDirectory {
  /**
   * Uses the configured metadata path if it is writable, otherwise the base directory.
   *
   * @return JRebel metadata dir location.
   */
  static File resolveMetadataDir() {
    File customPath = toFile(System.getProperty(RebelConstants.metadataPathProperty));
    if (customPath != null) {
      // A custom path that fails the probe is dropped without any message, and the default base
      // directory is used instead.
      if (isWritable(customPath)) return customPath;
    }
    return createDefaultMetadataDir();
  }

  private static File createDefaultMetadataDir() {
    File baseDir = resolveBaseDir();
    if (!baseDir.exists()) baseDir.mkdirs();
    return baseDir;
  }

  /**
   * Exits the JVM if the metadata location is not writable.
   */
  public static void ensureWritable() {
    File location = getMetadataDir();
    if (!isWritable(location)) {
      failAndExit(String.format("JREBEL: ERROR Couldn't write to %s. "+
        "Please make sure that this location exists and is writable, "+
        "or specify another location by setting the REBEL_BASE system environment variable.",
        location.getAbsolutePath()));
    }
  }

  private static File resolveBaseDir() {
    File base = toFile(System.getProperty(RebelConstants.baseProperty));
    if (base == null) base = toFile(System.getenv(RebelConstants.baseEnvVar));
    if (base == null) base = new File(System.getProperty("user.home"), ".jrebel");
    return base;
  }

  public static File getMetadataDir(){
    return MetadataDirHolder.metadataDir;
  }

  private static File toFile(String filename) {
    return filename == null ? null : new File(filename).getAbsoluteFile();
  }

  private static void failAndExit(final String msg) {
    System.err.println(msg);
    System.exit(1);
  }

  /*package*/ static boolean isWritable(File dir){
    if (dir == null) return false;

    if(!dir.exists() && !dir.mkdirs()) return false;

    if (!dir.isDirectory() || !dir.canRead() || !dir.canWrite()) return false;

    boolean writable = false;
    // The time plus a random suffix make a clash with an existing file unlikely.
    String filename = "permissions_check_" + System.currentTimeMillis() + "_" + Math.random();
    File file = new File(dir, filename);
    try {
      file.createNewFile();
      // The probe counts only if the file could be created and then read and written; any
      // IOException or SecurityException leaves the result false.
      writable = file.canRead() && file.canWrite();
    } catch (IOException e){
      // not writable
    } catch (SecurityException e) {
      // not writable
    } finally {
      // this tries to not keep file
      try { file.delete(); }
      catch (Exception e){ /*ignore*/ }
    }
    return writable;
  }
}

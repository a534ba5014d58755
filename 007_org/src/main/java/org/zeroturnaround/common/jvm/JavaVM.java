package org.zeroturnaround.common.jvm;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Representation of arbitrary Java Runtime.
 *
 */
public interface JavaVM {

  @NotNull
  String pathToJavaExe();

  boolean isIBM();

  boolean needsRebelBootstrap();

  /**
   * Returns when the Java executable binary was last modified. This method
   * is useful for checking whether the JVM has been updated.
   */
  long lastModified();

  boolean isJava5OrLater();

  boolean isJava6OrLater();

  boolean isJava9OrLater();

  /**
   * Returns Java version in format: jvm name_version_jvm info(_platform)
   */
  @NotNull String getDetailedVersion();

  /**
   * JavaExeJVM returns an empty map when evaluation fails, so callers must allow for missing keys.
   */
  @NotNull
  public Map<String, String> getVersionProperties();

  /**
   * Returns the Java version as a number.
   */
  public int getJavaVersionNumber();

  /**
   * Reads the version properties once more, allowing more time, so that later calls find them.
   */
  void cacheJvmProperties();

}

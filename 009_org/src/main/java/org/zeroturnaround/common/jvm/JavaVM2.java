package org.zeroturnaround.common.jvm;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * A JVM that tells its Java version and system properties.
 */
public interface JavaVM2 {

  String getJavaVersion();

  @NotNull
  Map<String, String> getVersionProperties();

}

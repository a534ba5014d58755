package org.zeroturnaround.common.jvm;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * A JVM whose facts are worked out from its version properties (see {@link JVMUtil#JVM_PROPERTIES}).
 * Where these can't be read, the JVM counts as Java 6 or later, but not as Java 9 or later.
 */
public abstract class AbstractJavaVM implements JavaVM, JavaVM2 {

  public boolean isIBM() {
    String vendor = getVersionProperties().get(JVMUtil.JAVA_VM_VENDOR);
    return vendor != null && vendor.contains("IBM");
  }

  public boolean needsRebelBootstrap() {
    return isIBM() || !isJava5OrLater();
  }

  public String getJavaVersion() {
    return getVersionProperties().get(JVMUtil.JAVA_VERSION);
  }

  /**
   * @return the major Java version, such as 8 for "1.8" and 11 for "11", or -1 if it is not known.
   */
  public int getJavaVersionNumber() {
    Map<String, String> props = getVersionProperties();
    int number = parseVersionNumber(props.get(JVMUtil.JAVA_SPECIFICATION_VERSION));
    return number > 0 ? number : parseVersionNumber(props.get(JVMUtil.JAVA_VERSION));
  }

  static int parseVersionNumber(String version) {
    if (version == null)
      return -1;
    String[] parts = version.trim().split("[._\\-+]");
    try {
      int first = Integer.parseInt(parts[0]);
      if (first == 1 && parts.length > 1)
        return Integer.parseInt(parts[1]);
      return first;
    }
    catch (NumberFormatException e) {
      return -1;
    }
  }

  public boolean isJava5OrLater() {
    int number = getJavaVersionNumber();
    return number < 0 || number >= 5;
  }

  public boolean isJava6OrLater() {
    int number = getJavaVersionNumber();
    return number < 0 || number >= 6;
  }

  public boolean isJava9OrLater() {
    return getJavaVersionNumber() >= 9;
  }

  @NotNull
  public String getDetailedVersion() {
    Map<String, String> props = getVersionProperties();
    return JVMUtil.getDetailedJavaVersion(props.get(JVMUtil.JAVA_VM_NAME), props.get(JVMUtil.JAVA_VM_VERSION),
        props.get(JVMUtil.JAVA_VM_INFO), props.get(JVMUtil.JAVA_VM_VENDOR), props.get(JVMUtil.OS_ARCH));
  }

  public void cacheJvmProperties() {
    getVersionProperties();
  }

  public String toString() {
    return getClass().getSimpleName() + "{" + pathToJavaExe() + "}";
  }
}

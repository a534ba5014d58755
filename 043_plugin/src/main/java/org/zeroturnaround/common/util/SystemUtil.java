package org.zeroturnaround.common.util;

/**
 * Facts about the running JVM.
 */
public final class SystemUtil {

  private SystemUtil() {
  }

  /**
   * @return whether this JVM is a 64-bit one.
   */
  public static boolean isJvm64Bit() {
    String dataModel = System.getProperty("sun.arch.data.model");
    if (dataModel != null)
      return dataModel.contains("64");
    return System.getProperty("os.arch", "").contains("64");
  }
}

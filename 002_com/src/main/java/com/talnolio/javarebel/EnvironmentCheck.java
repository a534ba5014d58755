/*
 * Detects the JVM family from the java.vm.vendor and java.vm.name system properties, caching each
 * answer in a static field at class initialization. The two version checks instead read their
 * property on every call, and each can be true only on an IBM or OpenJ9 VM.
 */
package com.talnolio.javarebel;

/**
 * Checks for different current JVM setup.
 */
public class EnvironmentCheck {

  private static final boolean isOpenJ9 = "Eclipse OpenJ9".equals(System.getProperty("java.vm.vendor"));

  private static final boolean isIbm = "IBM Corporation".equals(System.getProperty("java.vm.vendor"));

  private static final String vmName =  System.getProperty("java.vm.name");

  private static final boolean isZing = vmName.contains("Zing");

  private static final boolean isDynamicCodeEvolution = vmName.contains("Dynamic Code Evolution");

  /**
   * Matching is by substring, so any VM name containing OpenJDK counts as HotSpot, and one name
   * can set several of these flags at once.
   */
  private static final boolean isHotSpot = vmName.contains("Java HotSpot")
      || vmName.contains("OpenJDK");
  private static final boolean isSap = vmName.contains("SAP");

  private static final boolean isCiEnabled = Boolean.getBoolean("jdk.internal.vm.ci.enabled");

  public static boolean isOpenJ9Vm() {
    return isOpenJ9;
  }

  public static boolean isIbmOrOpenJ9() {
    return isIbm || isOpenJ9Vm();
  }

  public static boolean isZingVm() {
    return isZing;
  }

  public static boolean isSapVm() {
    return isSap;
  }

  public static boolean isDynamicCodeEvolutionVm () {
    return isDynamicCodeEvolution;
  }

  public static boolean isHotSpotVm() {
    return isHotSpot;
  }

  public static boolean isIbmJava8ServiceRelease() {
    String value = System.getProperty("java.runtime.version");
    return isIbmOrOpenJ9() && value != null && value.contains("80ea-");
  }

  public static boolean isJava8Spec() {
    String value = System.getProperty ("java.specification.version");
    // Needs exactly 1.8, so values such as 9 or 11 give false.
    return isIbmOrOpenJ9() && value != null && value.equals("1.8");
  }

  public static boolean isJvmCiEnabled() {
    return isCiEnabled;
  }

}

/*
 * Classifies the running JVM from the java.vm.vendor and java.vm.name system properties. These are
 * read once when the class initializes and kept in static flags, while the two version checks at
 * the end reread properties on every call. The name flags are independent substring tests, so more
 * than one of them can be true for the same VM.
 */
package com.talnolio.javarebel;

public class JvmInfo {

  private static final boolean openJ9 = "Eclipse OpenJ9".equals(System.getProperty("java.vm.vendor"));
  private static final boolean ibm = "IBM Corporation".equals(System.getProperty("java.vm.vendor"));
  private static final String vmName = System.getProperty("java.vm.name");
  private static final boolean zing = vmName.contains("Zing");
  private static final boolean dcevm = vmName.contains("Dynamic Code Evolution");
  /**
   * True when the VM name contains either substring, so both product lines that share this runtime
   * report as HotSpot.
   */
  private static final boolean hotspot = vmName.contains("Java HotSpot") || vmName.contains("OpenJDK");
  private static final boolean sap = vmName.contains("SAP");

  public static boolean isOpenJ9() {
    return openJ9;
  }

  /**
   * Also true whenever isOpenJ9 is true, so code that branches on this flag treats both vendor
   * strings alike.
   */
  public static boolean isIbmJvm() {
    return ibm || isOpenJ9();
  }

  public static boolean isZing() {
    return zing;
  }

  public static boolean isSap() {
    return sap;
  }

  public static boolean isDcevm() {
    return dcevm;
  }

  public static boolean isHotSpot() {
    return hotspot;
  }

  /**
   * Requires isIbmJvm first; the runtime version is then matched by substring, and a missing
   * property gives false.
   */
  public static boolean isIbmJava8Build() {
    String runtimeVersion = System.getProperty("java.runtime.version");
    return isIbmJvm() && runtimeVersion != null && runtimeVersion.contains("80ea-");
  }

  /**
   * Only returns true for a VM that isIbmJvm accepts and whose specification version is exactly
   * "1.8"; any other VM gives false.
   */
  public static boolean isJava8() {
    String specVersion = System.getProperty("java.specification.version");
    return isIbmJvm() && specVersion != null && specVersion.equals("1.8");
  }
}

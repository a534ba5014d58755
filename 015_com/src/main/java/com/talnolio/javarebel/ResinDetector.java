package com.talnolio.javarebel;

/**
 * This detector allows checking whether current environment is resin.
 */
public class ResinDetector {

  protected final static Logger2 log = Logger2.getLogger("Core");

  /**
   * @return true if the Resin system class loader class is visible as a system
   *         resource or the resin.home property is set
   */
  public static boolean isResinEnvironment() {
    return hasSystemResource("com/caucho/loader/SystemClassLoader.class") || System.getProperty("resin.home")!=null;
  }

  /**
   * @param key
   * @return true if system resource exists
   */
  private static boolean hasSystemResource(String key) {
    try {
      return ClassLoader.getSystemResource(key) != null;
    } catch (Throwable e) {
      log.error("Failed to get system resource: " + key, e);
      // A failed lookup counts as absent.
      return false;
    }
  }
}

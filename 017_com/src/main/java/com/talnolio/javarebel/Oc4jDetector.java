/*
 * Computes once, during class initialization, whether the main class recorded by
 * MainContainerIntegration matches either of two boot class names.
 */
package com.talnolio.javarebel;

class Oc4jDetector {

  public static final boolean isOc4j = detectOc4j();

  private static boolean detectOc4j() {
    String main_class_name = MainContainerIntegration.mainClass;
    boolean detected = "com.evermind.server.OC4JServer".equals(main_class_name) || "oracle.oc4j.loader.boot.BootStrap".equals(main_class_name);
    // The result is logged without checking isEnabled, so it appears whenever detection runs.
    RebelLogger.log("OC4J detected: " + detected);
    return detected;
  }
}

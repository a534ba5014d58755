/*
 * Reports the vaadin version from com.vaadin vaadin-core coordinates, read through the class's
 * loader and cut to major and minor.
 */
package org.zeroturnaround.javarebel.integration.vaadin;

import org.zeroturnaround.javarebel.util.MajorMinorOnlyFrameworkVersion;
import org.zeroturnaround.javarebel.util.VersionStats;

public class VaadinVersionDetector {

  public static void detectVersion(Class<?> clazz) {
    new VersionStats("vaadin", new MajorMinorOnlyFrameworkVersion(new VaadinVersionDetector$1(clazz,"com.vaadin", "vaadin-core"))).report();
  }
}

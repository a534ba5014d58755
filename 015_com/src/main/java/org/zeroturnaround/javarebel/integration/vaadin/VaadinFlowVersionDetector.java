/*
 * Reports the vaadin-flow version from the com.vaadin flow-server Maven coordinates found relative
 * to the given class, reduced to major and minor.
 */
package org.zeroturnaround.javarebel.integration.vaadin;

import org.zeroturnaround.javarebel.util.MajorMinorOnlyFrameworkVersion;
import org.zeroturnaround.javarebel.util.MavenVersionDetector;
import org.zeroturnaround.javarebel.util.VersionStats;

public class VaadinFlowVersionDetector {

  public static void detectVersion(Class<?> clazz) {
    new VersionStats("vaadin-flow", new MajorMinorOnlyFrameworkVersion(new MavenVersionDetector(clazz,"com.vaadin", "flow-server"))).report();
  }
}

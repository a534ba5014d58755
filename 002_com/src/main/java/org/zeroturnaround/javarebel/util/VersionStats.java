/*
 * Reports a framework's detected version to the shared statistics collector, and records it only
 * when it differs from the value already stored under the same framework name. The static helpers
 * pick a detector from FrameworkVersionDetectors, wrap it in MajorMinorOnlyFrameworkVersion and
 * report at once.
 */
package org.zeroturnaround.javarebel.util;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StatisticsCollector;
import org.zeroturnaround.javarebel.StatisticsCollectorFactory;

public class VersionStats {

  private static final Logger log = LoggerFactory.getLogger("VersionStats");
  private static final String UNIDENTIFIED = "unidentified";

  private final String frameworkName;
  private final FrameworkVersionDetector versionDetector;

  public VersionStats(String frameworkName, FrameworkVersionDetector versionDetector) {
    this.frameworkName = frameworkName;
    this.versionDetector = versionDetector;
  }

  public void report() {
    try {
      StatisticsCollector statsCollector = StatisticsCollectorFactory.getInstance();

      // report the version only if it differs from the one already recorded
      String version = versionDetector.detectVersion();
      // A null detection result is stored as "unidentified", so a failed detection is still
      // recorded once and not repeated.
      if (version == null) {
        version = UNIDENTIFIED;
      }

      // version is non-null here, so a missing stored item simply compares unequal and the first
      // report always adds it.
      if (!version.equals(statsCollector.getFrameworkItem(frameworkName))) {
        log.info("Detected {} version {}", frameworkName, version);
        statsCollector.addFrameworkStatisticsItem(frameworkName, version);
      }
    }
    catch (Throwable t) {
      // Catching Throwable keeps any detection or collector failure from reaching the caller; it
      // is only logged.
      log.warn("Failed to detect version", t);
    }
  }

  public static void reportPackageImplVersion(String frameworkName, Class<?> clazz) {
    new VersionStats(frameworkName, new MajorMinorOnlyFrameworkVersion(FrameworkVersionDetectors.byPackageImpl(clazz)))
        .report();
  }

  public static void reportBundleVersion(String frameworkName, Class<?> clazz) {
    new VersionStats(frameworkName, new MajorMinorOnlyFrameworkVersion(FrameworkVersionDetectors.byBundle(clazz)))
        .report();
  }

  public static void reportAnyManifestVersion(String frameworkName, Class<?> clazz) {
    new VersionStats(frameworkName, new MajorMinorOnlyFrameworkVersion(FrameworkVersionDetectors.byManifestAttributes(clazz)))
        .report();
  }
}

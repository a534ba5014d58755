/*
 * Detects a framework's version and records it with the statistics collector, logging only when
 * the value differs from what is already recorded. The static helpers wrap a detector in
 * MajorMinorOnlyFrameworkVersion, so recorded values look like "3.2.x", and call report once.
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


  public VersionStats(String framework, FrameworkVersionDetector versionDetector) {
    this.frameworkName = framework;
    this.versionDetector = versionDetector;
  }

  public void report() {
    try {
      StatisticsCollector statsCollector = StatisticsCollectorFactory.getInstance();

      String version = versionDetector.detectVersion();
      // A null detection is stored as "unidentified", so failures are recorded and compared like
      // any other version.
      if (version == null)
        version = UNIDENTIFIED;

      String old = statsCollector.getFrameworkItem(frameworkName);
      // old may be null; equals then returns false, so a first report always records.
      if (!version.equals(old)) {
        log.info("Detected {} version {}", frameworkName, version);
        statsCollector.addFrameworkStatisticsItem(frameworkName, version);
      }
    } catch (Throwable e) {
      // Any error, including one from the collector, is logged as a warning, so callers never see
      // it.
      log.warn("Failed to detect version", e);
    }
  }

  public static void reportPackageImplVersion(String framework, Class target) {
    new VersionStats(
        framework,
        new MajorMinorOnlyFrameworkVersion(
            FrameworkVersionDetectors.byPackageImpl(target)
        )
    ).report();
  }
  
  public static void reportBundleVersion(String framework, Class target) {
    new VersionStats(
        framework,
        new MajorMinorOnlyFrameworkVersion(
            FrameworkVersionDetectors.byBundle(target)
        )
    ).report();
  }
  
  public static void reportAnyManifestVersion(String framework, Class target) {
    new VersionStats(
        framework,
        new MajorMinorOnlyFrameworkVersion(
            FrameworkVersionDetectors.byManifestAttributes(target)
        )
    ).report();
  }
  
}

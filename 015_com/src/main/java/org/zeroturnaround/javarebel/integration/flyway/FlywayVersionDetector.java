/*
 * Works out a Flyway version for a class and reports it under the name "flyway". The manifest
 * attributes of the class are tried first, then Maven metadata for
 * com.googlecode.flyway:flyway-core, and either result is cut to its major and minor parts.
 */
package org.zeroturnaround.javarebel.integration.flyway;

import org.zeroturnaround.javarebel.util.FirstFoundVersionDetector;
import org.zeroturnaround.javarebel.util.FrameworkVersionDetectors;
import org.zeroturnaround.javarebel.util.MajorMinorOnlyFrameworkVersion;
import org.zeroturnaround.javarebel.util.MavenVersionDetector;
import org.zeroturnaround.javarebel.util.VersionStats;

public class FlywayVersionDetector {
  public static void detectVersion(Class<?> clazz) {
    // A fresh VersionStats is built on every call, so each instrumented constructor run repeats
    // detection and reporting.
    VersionStats versionStats = new VersionStats("flyway", new FirstFoundVersionDetector(
        new MajorMinorOnlyFrameworkVersion(FrameworkVersionDetectors.byManifestAttributes(clazz)),
        new MajorMinorOnlyFrameworkVersion(new MavenVersionDetector(clazz, "com.googlecode.flyway", "flyway-core"))
    ));
    versionStats.report();
  }
}

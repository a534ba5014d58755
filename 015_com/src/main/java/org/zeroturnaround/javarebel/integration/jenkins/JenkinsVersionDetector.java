/*
 * Reports a Jenkins version string to version statistics under the key "jenkins", wrapped as a
 * constant version and passed through MajorMinorOnlyFrameworkVersion.
 */
package org.zeroturnaround.javarebel.integration.jenkins;

import org.zeroturnaround.javarebel.util.ConstantFrameworkVersion;
import org.zeroturnaround.javarebel.util.MajorMinorOnlyFrameworkVersion;
import org.zeroturnaround.javarebel.util.VersionStats;

public class JenkinsVersionDetector {
  public static void detectVersion(String version) {
    new VersionStats("jenkins", new MajorMinorOnlyFrameworkVersion(new ConstantFrameworkVersion(version))).report();
  }
}

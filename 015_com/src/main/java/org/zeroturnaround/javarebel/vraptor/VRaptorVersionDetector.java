/*
 * Reports VRaptor version statistics, using Maven metadata for group br.com.caelum and artifact
 * vraptor looked up through the given class, wrapped in MajorMinorOnlyFrameworkVersion.
 */
package org.zeroturnaround.javarebel.vraptor;

import org.zeroturnaround.javarebel.util.MajorMinorOnlyFrameworkVersion;
import org.zeroturnaround.javarebel.util.MavenVersionDetector;
import org.zeroturnaround.javarebel.util.VersionStats;

public class VRaptorVersionDetector {

  public static void detectVersion(Class<?> verificationClass) {
    new VersionStats("vraptor", new MajorMinorOnlyFrameworkVersion(new MavenVersionDetector(verificationClass, "br.com.caelum", "vraptor"))).report();
  }

}

/*
 * Reads the "version" property of META-INF/maven/<group>/<artifact>/pom.properties, resolved
 * beside the target class's file.
 */
package org.zeroturnaround.javarebel.util;


public class MavenVersionDetector extends PropertiesVersionDetector {

  public MavenVersionDetector(Class target, String groupID, String artifactID) {
    super(target, String.format("META-INF/maven/%s/%s/pom.properties", new Object[]{ groupID, artifactID }), "version");
  }

}

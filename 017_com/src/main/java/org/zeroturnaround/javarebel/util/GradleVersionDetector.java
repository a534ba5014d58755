/*
 * Reads the "version" property of META-INF/gradle/<group>/<artifact>/project.properties, resolved
 * beside the target class's file.
 */
package org.zeroturnaround.javarebel.util;


public class GradleVersionDetector extends PropertiesVersionDetector {
  
  public GradleVersionDetector(Class target, String groupID, String artifactID) {
    super(target, String.format("META-INF/gradle/%s/%s/project.properties", new Object[]{ groupID, artifactID }), "version");
  }

}

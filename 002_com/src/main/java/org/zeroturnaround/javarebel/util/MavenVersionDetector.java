package org.zeroturnaround.javarebel.util;

/**
 * A {@link PropertiesVersionDetector} that looks for {@code version} property in {@code META-INF/maven/groupId/artifactId/pom.properties}.
 */
public class MavenVersionDetector extends PropertiesVersionDetector {

  public MavenVersionDetector(Class<?> context, String groupId, String artifactId) {
    // For groupId "g" and artifactId "a" this reads META-INF/maven/g/a/pom.properties.
    super(context, String.format("META-INF/maven/%s/%s/pom.properties", groupId, artifactId), "version");
  }

}

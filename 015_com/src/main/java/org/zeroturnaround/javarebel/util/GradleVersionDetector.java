/*
 * Reuses PropertiesVersionDetector with the key "version" and a Gradle metadata path, e.g.
 * META-INF/gradle/g/a/project.properties for group g and artifact a.
 */
package org.zeroturnaround.javarebel.util;

/**
 * Reads version for specified project from project.properties 
 * 
 */
public class GradleVersionDetector extends PropertiesVersionDetector {
  public GradleVersionDetector(Class<?> clazz, String groupId, String artifactId) {
    super(clazz, String.format("META-INF/gradle/%s/%s/project.properties", groupId, artifactId), "version");
  }
}

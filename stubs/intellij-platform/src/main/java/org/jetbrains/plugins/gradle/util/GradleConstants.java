// Compile-only stand-in for the Gradle plug-in class org.jetbrains.plugins.gradle.util.GradleConstants (bundled with
// the IDE, not served by a registry); the IDE provides the real one.
package org.jetbrains.plugins.gradle.util;

import com.intellij.openapi.externalSystem.model.ProjectSystemId;

public class GradleConstants {

  public static final ProjectSystemId SYSTEM_ID = new ProjectSystemId("GRADLE", "Gradle");

  private GradleConstants() {
  }
}

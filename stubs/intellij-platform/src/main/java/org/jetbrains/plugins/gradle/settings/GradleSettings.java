// Compile-only stand-in for the IntelliJ platform Gradle plug-in class org.jetbrains.plugins.gradle.settings.GradleSettings; the IDE's Gradle
// plug-in provides the real one: the Gradle projects linked to an IDE project.
package org.jetbrains.plugins.gradle.settings;

import com.intellij.openapi.project.Project;

public abstract class GradleSettings {

  public static GradleSettings getInstance(Project project) {
    return project.getService(GradleSettings.class);
  }

  public abstract GradleProjectSettings getLinkedProjectSettings(String linkedProjectPath);
}

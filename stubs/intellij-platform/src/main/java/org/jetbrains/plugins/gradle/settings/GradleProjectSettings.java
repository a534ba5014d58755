// Compile-only stand-in for the IntelliJ platform Gradle plug-in class org.jetbrains.plugins.gradle.settings.GradleProjectSettings; the IDE's
// Gradle plug-in provides the real one (the plug-in reads its isDelegatedBuildEnabled(Module) reflectively).
package org.jetbrains.plugins.gradle.settings;

public class GradleProjectSettings {

  private String externalProjectPath;

  public String getExternalProjectPath() {
    return externalProjectPath;
  }

  public void setExternalProjectPath(String externalProjectPath) {
    this.externalProjectPath = externalProjectPath;
  }
}

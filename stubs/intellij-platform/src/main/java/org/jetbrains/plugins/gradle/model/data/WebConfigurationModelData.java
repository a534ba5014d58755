// Compile-only stand-in for the IntelliJ platform Gradle plug-in class org.jetbrains.plugins.gradle.model.data.WebConfigurationModelData; the
// IDE's Gradle plug-in provides the real one. The web artifacts of a Gradle module.
package org.jetbrains.plugins.gradle.model.data;

import com.intellij.openapi.externalSystem.model.Key;
import com.intellij.openapi.externalSystem.model.ProjectKeys;

import java.util.List;

public class WebConfigurationModelData {

  public static final Key<WebConfigurationModelData> KEY = Key.create(WebConfigurationModelData.class, ProjectKeys.MODULE.getProcessingWeight() + 1);

  private final List<War> artifacts;

  public WebConfigurationModelData(List<War> artifacts) {
    this.artifacts = artifacts;
  }

  public List<War> getArtifacts() {
    return artifacts;
  }
}

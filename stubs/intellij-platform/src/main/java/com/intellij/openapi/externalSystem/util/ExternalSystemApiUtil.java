// Compile-only stand-in for the IntelliJ platform class com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil
// (newer than openapi 7.0.3); the IDE provides the real one. Here only the lookup of a run's execution settings,
// which the external system's manager registers as a project component.
package com.intellij.openapi.externalSystem.util;

import com.intellij.openapi.externalSystem.model.ProjectSystemId;
import com.intellij.openapi.externalSystem.model.settings.ExternalSystemExecutionSettings;
import com.intellij.openapi.project.Project;

public class ExternalSystemApiUtil {

  private ExternalSystemApiUtil() {
  }

  @SuppressWarnings("unchecked")
  public static <S extends ExternalSystemExecutionSettings> S getExecutionSettings(Project project, String linkedProjectPath,
                                                                                  ProjectSystemId externalSystemId) {
    return (S) project.getComponent(ExternalSystemExecutionSettings.class);
  }
}

// Compile-only stand-in for the IntelliJ platform class com.intellij.openapi.externalSystem.util.ExternalSystemUtil (newer than openapi 7.0.3);
// the IDE provides the real one and re-imports the external project.
package com.intellij.openapi.externalSystem.util;

import com.intellij.openapi.externalSystem.model.ProjectSystemId;
import com.intellij.openapi.externalSystem.service.execution.ProgressExecutionMode;
import com.intellij.openapi.project.Project;

public class ExternalSystemUtil {

  public static void refreshProject(Project project, ProjectSystemId externalSystemId, String externalProjectPath,
                                    boolean isPreviewMode, ProgressExecutionMode progressExecutionMode) {
    throw new UnsupportedOperationException("the IDE re-imports the project");
  }
}

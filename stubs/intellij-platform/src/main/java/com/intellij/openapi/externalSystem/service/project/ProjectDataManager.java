// Compile-only stand-in for the IntelliJ platform interface com.intellij.openapi.externalSystem.service.project.ProjectDataManager (newer than
// openapi 7.0.3); the IDE provides the real one and keeps the imported external project models.
package com.intellij.openapi.externalSystem.service.project;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.externalSystem.model.ExternalProjectInfo;
import com.intellij.openapi.externalSystem.model.ProjectSystemId;
import com.intellij.openapi.project.Project;

public interface ProjectDataManager {

  static ProjectDataManager getInstance() {
    return ApplicationManager.getApplication().getService(ProjectDataManager.class);
  }

  ExternalProjectInfo getExternalProjectData(Project project, ProjectSystemId projectSystemId, String externalProjectPath);
}

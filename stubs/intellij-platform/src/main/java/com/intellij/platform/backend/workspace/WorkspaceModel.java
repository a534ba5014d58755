// Stand-in for the IntelliJ platform class com.intellij.platform.backend.workspace.WorkspaceModel (builds after
// 232), which the plug-in's FacetSyncService looks up by name; the IDE provides the real one. The example host
// builds its project anew, so the project model is never one loaded from the IDE's cache.
package com.intellij.platform.backend.workspace;

import com.intellij.openapi.project.Project;

public final class WorkspaceModel {

  private WorkspaceModel() {
  }

  public static WorkspaceModel getInstance(Project project) {
    return new WorkspaceModel();
  }

  public boolean getLoadedFromCache() {
    return false;
  }
}

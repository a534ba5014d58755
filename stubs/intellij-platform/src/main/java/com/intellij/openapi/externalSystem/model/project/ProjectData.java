// Compile-only stand-in for the IntelliJ platform class com.intellij.openapi.externalSystem.model.project.ProjectData (newer than openapi 7.0.3);
// the IDE provides the real one. The data of the root of an external project model.
package com.intellij.openapi.externalSystem.model.project;

import com.intellij.openapi.externalSystem.model.ProjectSystemId;

public class ProjectData extends AbstractNamedData {

  private static final long serialVersionUID = 1L;

  public ProjectData(ProjectSystemId owner, String externalName) {
    super(owner, externalName);
  }
}

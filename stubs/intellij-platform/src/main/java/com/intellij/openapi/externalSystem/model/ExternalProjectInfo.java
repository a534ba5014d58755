// Compile-only stand-in for the IntelliJ platform interface com.intellij.openapi.externalSystem.model.ExternalProjectInfo (newer than openapi
// 7.0.3); the IDE provides the real one: the imported model of one linked external project.
package com.intellij.openapi.externalSystem.model;

import com.intellij.openapi.externalSystem.model.project.ProjectData;

public interface ExternalProjectInfo {

  DataNode<ProjectData> getExternalProjectStructure();
}

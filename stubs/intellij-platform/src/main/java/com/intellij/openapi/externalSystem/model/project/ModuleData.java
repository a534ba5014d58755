// Compile-only stand-in for the IntelliJ platform class com.intellij.openapi.externalSystem.model.project.ModuleData
// (newer than openapi 7.0.3); the IDE provides the real one. The data of a module in an external project model.
package com.intellij.openapi.externalSystem.model.project;

import com.intellij.openapi.externalSystem.model.ProjectSystemId;

public class ModuleData extends AbstractNamedData {

  private static final long serialVersionUID = 1L;

  private final String id;

  public ModuleData(String id, ProjectSystemId owner, String externalName) {
    super(owner, externalName);
    this.id = id;
  }

  public String getId() {
    return id;
  }
}

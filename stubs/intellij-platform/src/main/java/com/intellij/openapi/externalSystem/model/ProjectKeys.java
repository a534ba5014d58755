// Compile-only stand-in for the IntelliJ platform class com.intellij.openapi.externalSystem.model.ProjectKeys (newer
// than openapi 7.0.3); the IDE provides the real one. The keys of the standard project model nodes.
package com.intellij.openapi.externalSystem.model;

import com.intellij.openapi.externalSystem.model.project.ModuleData;

public class ProjectKeys {

  public static final Key<ModuleData> MODULE = Key.create(ModuleData.class, 70);

  private ProjectKeys() {
  }
}

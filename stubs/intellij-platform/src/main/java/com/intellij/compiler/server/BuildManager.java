// Compile-only stand-in for the IntelliJ platform class com.intellij.compiler.server.BuildManager (newer than openapi 7.0.3); the IDE provides the real one.
package com.intellij.compiler.server;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

import java.io.File;

public abstract class BuildManager {

  public static BuildManager getInstance() {
    return ApplicationManager.getApplication().getComponent(BuildManager.class);
  }

  public abstract File getProjectSystemDirectory(Project project);
}

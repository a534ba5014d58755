// Compile-only stand-in for the IntelliJ platform class com.intellij.ide.startup.StartupManagerEx (newer than openapi 7.0.3);
// the IDE provides the real one.
package com.intellij.ide.startup;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupManager;

public abstract class StartupManagerEx extends StartupManager {

  public static StartupManagerEx getInstanceEx(Project project) {
    return (StartupManagerEx) getInstance(project);
  }
}

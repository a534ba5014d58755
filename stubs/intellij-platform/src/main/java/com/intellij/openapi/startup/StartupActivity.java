// Compile-only stand-in for the IntelliJ platform class com.intellij.openapi.startup.StartupActivity (newer than openapi 7.0.3); the IDE provides the real one.
package com.intellij.openapi.startup;

import com.intellij.openapi.project.Project;

/** Runs once a project is opened. */
public interface StartupActivity {
  void runActivity(Project project);
}

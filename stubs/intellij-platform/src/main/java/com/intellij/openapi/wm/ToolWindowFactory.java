// Compile-only stand-in for the IntelliJ platform class com.intellij.openapi.wm.ToolWindowFactory (newer than openapi 7.0.3); the IDE provides the real one.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

/** Fills a tool window declared by the plug-in descriptor. */
public interface ToolWindowFactory {

  void createToolWindowContent(Project project, ToolWindow toolWindow);

  default boolean isApplicable(Project project) {
    return true;
  }
}

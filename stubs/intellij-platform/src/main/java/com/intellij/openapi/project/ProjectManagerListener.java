// Compile-only stand-in for the IntelliJ platform interface com.intellij.openapi.project.ProjectManagerListener in its
// newer form (default methods, projectClosingBeforeSave) that replaces the openapi 7.0.3 one; the IDE provides the
// real one.
package com.intellij.openapi.project;

import java.util.EventListener;

public interface ProjectManagerListener extends EventListener {

  ProjectManagerListener[] EMPTY_ARRAY = new ProjectManagerListener[0];

  default void projectOpened(Project project) {
  }

  default boolean canCloseProject(Project project) {
    return true;
  }

  default void projectClosed(Project project) {
  }

  default void projectClosing(Project project) {
  }

  default void projectClosingBeforeSave(Project project) {
  }
}

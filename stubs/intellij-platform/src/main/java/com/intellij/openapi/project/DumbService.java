// Compile-only stand-in for the IntelliJ platform class com.intellij.openapi.project.DumbService (newer than openapi 7.0.3); the IDE provides the real one.
package com.intellij.openapi.project;

public abstract class DumbService {

  public static DumbService getInstance(Project project) {
    return project.getComponent(DumbService.class);
  }

  public abstract void runWhenSmart(Runnable runnable);

  public abstract boolean isDumb();
}

// Compile-only stand-in for the IntelliJ platform class com.intellij.execution.ExecutorRegistry (newer than openapi 7.0.3); the IDE provides the real one.
package com.intellij.execution;

import com.intellij.openapi.application.ApplicationManager;

public abstract class ExecutorRegistry {

  public static ExecutorRegistry getInstance() {
    return ApplicationManager.getApplication().getComponent(ExecutorRegistry.class);
  }

  public abstract Executor getExecutorById(String executorId);
}

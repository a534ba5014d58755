// Compile-only stand-in for the IntelliJ platform class com.intellij.execution.ExecutionManager in its newer form
// (EXECUTION_TOPIC) that replaces the openapi 7.0.3 one; the IDE provides the real one.
package com.intellij.execution;

import com.intellij.openapi.project.Project;
import com.intellij.util.messages.Topic;

public abstract class ExecutionManager {

  public static final Topic<ExecutionListener> EXECUTION_TOPIC =
      Topic.create("configuration executed", ExecutionListener.class);

  public static ExecutionManager getInstance(Project project) {
    return project.getComponent(ExecutionManager.class);
  }
}

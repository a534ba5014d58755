// Compile-only stand-in for the IntelliJ platform enum
// com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskType (newer than openapi 7.0.3); the IDE provides
// the real one.
package com.intellij.openapi.externalSystem.model.task;

public enum ExternalSystemTaskType {
  RESOLVE_PROJECT, REFRESH_TASKS_LIST, EXECUTE_TASK
}

// Compile-only stand-in for the IntelliJ platform interface
// com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationListener (newer than openapi 7.0.3); the IDE
// provides the real one.
package com.intellij.openapi.externalSystem.model.task;

public interface ExternalSystemTaskNotificationListener {

  void onTaskOutput(ExternalSystemTaskId id, String text, boolean stdOut);
}

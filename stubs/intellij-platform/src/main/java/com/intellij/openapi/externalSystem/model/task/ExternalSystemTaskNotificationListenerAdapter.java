// Compile-only stand-in for the IntelliJ platform class
// com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationListenerAdapter (newer than openapi 7.0.3);
// the IDE provides the real one. It ignores every notification.
package com.intellij.openapi.externalSystem.model.task;

public abstract class ExternalSystemTaskNotificationListenerAdapter implements ExternalSystemTaskNotificationListener {

  public void onTaskOutput(ExternalSystemTaskId id, String text, boolean stdOut) {
  }
}

// Compile-only stand-in for the IntelliJ platform class com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
// (newer than openapi 7.0.3); the IDE provides the real one.
package com.intellij.openapi.externalSystem.model.task;

public class ExternalSystemTaskId {

  protected ExternalSystemTaskId() {
  }
}

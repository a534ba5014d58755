// Compile-only stand-in for the IntelliJ platform enum com.intellij.openapi.externalSystem.service.execution.ProgressExecutionMode (newer than
// openapi 7.0.3); the IDE provides the real one.
package com.intellij.openapi.externalSystem.service.execution;

public enum ProgressExecutionMode {
  MODAL_SYNC, IN_BACKGROUND_ASYNC, START_IN_FOREGROUND_ASYNC
}

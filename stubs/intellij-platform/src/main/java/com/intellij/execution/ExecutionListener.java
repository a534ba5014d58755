// Compile-only stand-in for the IntelliJ platform interface com.intellij.execution.ExecutionListener (newer than
// openapi 7.0.3); the IDE provides the real one and publishes these events on ExecutionManager.EXECUTION_TOPIC.
package com.intellij.execution;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;

import java.util.EventListener;

public interface ExecutionListener extends EventListener {

  default void processStartScheduled(String executorId, ExecutionEnvironment env) {
  }

  default void processStarting(String executorId, ExecutionEnvironment env) {
  }

  default void processNotStarted(String executorId, ExecutionEnvironment env) {
  }

  default void processStarted(String executorId, ExecutionEnvironment env, ProcessHandler handler) {
  }

  default void processTerminating(String executorId, ExecutionEnvironment env, ProcessHandler handler) {
  }

  default void processTerminated(String executorId, ExecutionEnvironment env, ProcessHandler handler, int exitCode) {
  }
}

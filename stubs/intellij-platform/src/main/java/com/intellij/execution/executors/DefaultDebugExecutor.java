// Compile-only stand-in for the IntelliJ platform class com.intellij.execution.executors.DefaultDebugExecutor (newer than openapi 7.0.3); the IDE provides the real one.
package com.intellij.execution.executors;

import com.intellij.execution.Executor;

public abstract class DefaultDebugExecutor extends Executor {
  public static final String EXECUTOR_ID = "Debug";
}

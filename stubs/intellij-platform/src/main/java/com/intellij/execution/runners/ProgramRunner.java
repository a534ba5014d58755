// Compile-only stand-in for the IntelliJ platform class com.intellij.execution.runners.ProgramRunner (newer than openapi 7.0.3); the IDE provides the real one.
package com.intellij.execution.runners;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.ui.RunContentDescriptor;

public interface ProgramRunner {

  interface Callback {
    void processStarted(RunContentDescriptor descriptor);
  }

  String getRunnerId();

  boolean canRun(String executorId, RunProfile profile);

  void execute(ExecutionEnvironment environment) throws ExecutionException;
}

// Compile-only stand-in for the IntelliJ platform class com.intellij.execution.runners.ExecutionEnvironment (newer than openapi 7.0.3); the IDE provides the real one.
package com.intellij.execution.runners;

import com.intellij.execution.Executor;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.openapi.project.Project;

public abstract class ExecutionEnvironment {

  public abstract Project getProject();

  public abstract RunProfile getRunProfile();

  public abstract ProgramRunner getRunner();

  public abstract Executor getExecutor();
}

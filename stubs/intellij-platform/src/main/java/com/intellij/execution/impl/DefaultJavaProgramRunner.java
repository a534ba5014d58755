// Stand-in for the IntelliJ platform class com.intellij.execution.impl.DefaultJavaProgramRunner (newer than openapi 7.0.3); the IDE provides
// the real one. patch does the example host's part: the IDE's program patchers, of which the host registers none.
package com.intellij.execution.impl;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.JavaParameters;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.project.Project;

public abstract class DefaultJavaProgramRunner implements ProgramRunner {

  public String getRunnerId() {
    throw new UnsupportedOperationException("provided by the IDE");
  }

  public void patch(JavaParameters javaParameters, RunnerSettings settings, RunProfile runProfile, boolean beforeExecution)
      throws ExecutionException {
  }

  public void execute(ExecutionEnvironment environment) throws ExecutionException {
    throw new UnsupportedOperationException("provided by the IDE");
  }

  public void execute(ExecutionEnvironment environment, ProgramRunner.Callback callback) throws ExecutionException {
    throw new UnsupportedOperationException("provided by the IDE");
  }

  protected RunContentDescriptor doExecute(RunProfileState state, ExecutionEnvironment environment) throws ExecutionException {
    throw new UnsupportedOperationException("provided by the IDE");
  }

  protected RunContentDescriptor doExecute(Project project, RunProfileState state, RunContentDescriptor contentToReuse,
      ExecutionEnvironment environment) throws ExecutionException {
    throw new UnsupportedOperationException("provided by the IDE");
  }
}

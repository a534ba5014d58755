/*
 * Program runner registered under id "JRebel" that launches module-based run configurations with
 * the agent added. The IDE asks canRun whether to offer it and starts it through execute. patch
 * then rewrites the JVM parameters through JRebelRunUtils, and doExecute prepares server files
 * before the launch and attaches the reload-failure console filter afterwards.
 */
package com.talnolio.javarebel.idea.plugin.runner;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.JavaParameters;
import com.intellij.execution.configurations.ModuleRunProfile;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.impl.DefaultJavaProgramRunner;
import com.intellij.execution.remote.RemoteConfiguration;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindowId;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JRebelRunner extends DefaultJavaProgramRunner {

  public SettingsEditor getSettingsEditor(Executor executor, RunConfiguration runConfiguration) {
    return null;
  }

  @Override
  public void patch(JavaParameters javaParameters, RunnerSettings runnerSettings, boolean beforeExecution) throws ExecutionException {
    // The default patch runs first, so the agent flags that JRebelRunUtils inserts at index 0 end
    // up ahead of whatever it added.
    super.patch(javaParameters, runnerSettings, beforeExecution);
    JRebelRunUtils.patch(javaParameters, runnerSettings.getRunProfile(), false);
  }

  @Override
  public RunContentDescriptor doExecute(Project project, Executor executor, RunProfileState runProfileState, RunContentDescriptor runContentDescriptor, ExecutionEnvironment executionEnvironment) throws ExecutionException {
    // Must run before super.doExecute, because the server.xml change and bootstrap generation have
    // to exist when the process starts.
    JRebelRunUtils.fixBeforeExec((RunConfiguration) executionEnvironment.getRunProfile());
    RunContentDescriptor rd = super.doExecute(project, executor, runProfileState, runContentDescriptor, executionEnvironment);
    JRebelRunUtils.attachConsoleFilter(project, rd, ToolWindowId.RUN);
    return rd;
  }

  @NotNull
  public String getRunnerId() {
    return "JRebel";
  }

  /**
   * Offered only to an executor whose id equals "JRebel", only when the jar path exists, and only
   * for module profiles that are not remote configurations.
   */
  public boolean canRun(@NotNull String executorId, @NotNull RunProfile runProfile) {
    return JRebelRunUtils.isRebelConfigured()
      && executorId.equals(getRunnerId())
      && runProfile instanceof ModuleRunProfile
      && !(runProfile instanceof RemoteConfiguration);
  }

  // IDE versions before 12 run through the default run executor.
  @Override
  public void execute(@NotNull Executor executor, @NotNull ExecutionEnvironment env, @Nullable ProgramRunner.Callback callback) throws ExecutionException {
    // The major version is parsed as an integer, so a non-numeric value throws
    // NumberFormatException.
    if (Integer.parseInt(ApplicationInfo.getInstance().getMajorVersion()) < 12) {
      Executor targetExecutor = JRebelRunUtils.getExecutor(DefaultRunExecutor.EXECUTOR_ID);
      super.execute(targetExecutor, env, callback);
    } else {
      super.execute(executor, env, callback);
    }
  }
}

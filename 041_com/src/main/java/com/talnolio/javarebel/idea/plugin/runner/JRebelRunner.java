/*
 * Launches module run configurations through a dedicated JRebel executor. The default Java runner
 * builds the launch parameters first. This runner then amends them using the detected JVM and the
 * JRebel instance from JRebelRunUtils. Before launch it passes the run profile to fixBeforeExec,
 * and after launch it attaches a console filter to the Run tool window content. It offers no
 * settings editor and adds no configuration checks.
 */
package com.talnolio.javarebel.idea.plugin.runner;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.ConfigurationPerRunnerSettings;
import com.intellij.execution.configurations.JavaParameters;
import com.intellij.execution.configurations.ModuleRunProfile;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.impl.DefaultJavaProgramRunner;
import com.intellij.execution.remote.RemoteConfiguration;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindowId;
import com.talnolio.javarebel.idea.plugin.activation.JRebelIntellij;
import com.talnolio.javarebel.idea.plugin.runner.args.DetectJVM;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.common.jvm.JavaVM;

public class JRebelRunner extends DefaultJavaProgramRunner {

  @Override
  public SettingsEditor getSettingsEditor(Executor executor, RunConfiguration runConfiguration) {
    // A null editor means this runner adds no settings page to run configurations.
    return null;
  }

  @Override
  public void patch(JavaParameters javaParameters, RunnerSettings runnerSettings, RunProfile profile, boolean beforeExecution) throws ExecutionException {
    // The base patch runs first, so the JRebel changes are made to the parameters the default
    // runner produced.
    super.patch(javaParameters, runnerSettings, profile, beforeExecution);
    JavaVM jvm = DetectJVM.getJVM(javaParameters, (RunConfiguration) profile, JRebelRunUtils.getJRebel());
    JRebelIntellij jRebel = JRebelRunUtils.getJRebel();
    JRebelRunUtils.patch(javaParameters, profile, jvm, jRebel);
  }

  @Override
  public RunContentDescriptor doExecute(Project project, RunProfileState runProfileState,
      RunContentDescriptor runContentDescriptor, ExecutionEnvironment executionEnvironment) throws ExecutionException {

    JRebelRunUtils.fixBeforeExec(executionEnvironment.getRunProfile());

    RunContentDescriptor rd = super.doExecute(project, runProfileState, runContentDescriptor, executionEnvironment);
    // The filter is attached to the descriptor returned by the base runner, which is the content
    // shown under the Run tool window id.
    JRebelRunUtils.attachConsoleFilter(project, rd, ToolWindowId.RUN);
    return rd;
  }

  @Override
  @NotNull
  public String getRunnerId() {
    return "JRebel Executor";
  }

  @Override
  public boolean canRun(@NotNull String executorId, @NotNull RunProfile runProfile) {
    // A profile is accepted only when JRebel is configured, the executor id matches this runner's
    // id, and the profile is a module run profile that is not a remote configuration. For example,
    // a remote debug configuration is refused even under the JRebel executor.
    return JRebelRunUtils.isRebelConfigured() &&
           executorId.equals(getRunnerId()) && runProfile instanceof ModuleRunProfile && !(runProfile instanceof RemoteConfiguration);
  }

  @Override
  public void checkConfiguration(RunnerSettings settings, ConfigurationPerRunnerSettings configurationPerRunnerSettings)
      throws RuntimeConfigurationException {
    // No action
  }
}

/*
 * Extends the platform's default Java program runner and hands each launch step to a shared
 * JRebelRunnerCommon, fetched from RunnerCommonInstances.run() on every call. Both execute
 * overloads ask the common object first and start nothing when it returns false. patch lets the
 * superclass build the JVM parameters, then lets the common object change them. Both doExecute
 * overloads call preDoExecute with the run profile before the superclass starts the process, then
 * pass the resulting descriptor to the common object's doExecute. The runner id, canRun and
 * checkConfiguration answers all come from the common object.
 */
package com.talnolio.javarebel.idea.plugin.runner;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.ConfigurationPerRunnerSettings;
import com.intellij.execution.configurations.JavaParameters;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.impl.DefaultJavaProgramRunner;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.talnolio.javarebel.idea.plugin.deprecation.NeededUntil;
import com.talnolio.javarebel.idea.plugin.deprecation.TestedIntelliJVersions;
import com.talnolio.javarebel.idea.plugin.runner.api.JRebelRunnerCommon;
import com.talnolio.javarebel.idea.plugin.runner.api.RunnerCommonInstances;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JRebelRunner extends DefaultJavaProgramRunner {

  /**
   * Returning null means this runner offers no settings editor of its own.
   */
  public SettingsEditor getSettingsEditor(Executor executor, RunConfiguration configuration) {
    return null;
  }

  @Override
  public void patch(JavaParameters javaParameters, RunnerSettings settings, RunProfile runProfile, boolean beforeExecution) throws ExecutionException {
    // The superclass patches first, so the common object sees the finished parameters and its
    // changes are not overwritten.
    super.patch(javaParameters, settings, runProfile, beforeExecution);
    getRun().patch(javaParameters, runProfile);
  }

  @Override
  public void execute(@NotNull ExecutionEnvironment env) throws ExecutionException {
    // A false answer cancels the launch before the superclass does any work.
    boolean execute = getRun().execute(env, null);
    if(!execute) return;
    super.execute(env);
  }

  @NeededUntil(
      version = TestedIntelliJVersions.IJ_2019_3,
      comment = "execute(ExecutionEnvironment, Callback) is never called on 2020.1, callback inside env object")
  @Override
  public void execute(@NotNull ExecutionEnvironment env, @Nullable ProgramRunner.Callback callback) throws ExecutionException {
    boolean execute = getRun().execute(env, callback);
    if(!execute) return;
    super.execute(env, callback);
  }

  @Override
  public RunContentDescriptor doExecute(@NotNull RunProfileState runProfileState, @NotNull ExecutionEnvironment executionEnvironment) throws ExecutionException {
    getRun().preDoExecute(executionEnvironment.getRunProfile());
    // The descriptor the superclass returns goes unchanged to the common object's doExecute and
    // back to the caller.
    RunContentDescriptor rd = super.doExecute(runProfileState, executionEnvironment);
    getRun().doExecute(rd, executionEnvironment.getProject(), executionEnvironment);
    return rd;
  }

  @Override
  public RunContentDescriptor doExecute(@NotNull Project project, @NotNull RunProfileState runProfileState, RunContentDescriptor runContentDescriptor, @NotNull ExecutionEnvironment executionEnvironment) throws ExecutionException {
    getRun().preDoExecute(executionEnvironment.getRunProfile());
    RunContentDescriptor rd = super.doExecute(project, runProfileState, runContentDescriptor, executionEnvironment);
    getRun().doExecute(rd, project, executionEnvironment);
    return rd;
  }

  @NotNull
  public String getRunnerId() {
    return getRun().getRunnerId();
  }

  /**
   * Not stored in a field, so each method uses whatever instance run() returns at that moment.
   */
  private JRebelRunnerCommon getRun() {
    return RunnerCommonInstances.run();
  }

  public boolean canRun(@NotNull String executorId, @NotNull RunProfile runProfile) {
    return getRun().canRun(executorId, runProfile);
  }

  public void checkConfiguration(RunnerSettings settings, ConfigurationPerRunnerSettings configurationPerRunnerSettings) throws RuntimeConfigurationException {
    getRun().checkConfiguration(settings, configurationPerRunnerSettings);
  }
}

/*
 * Declares the run-mode counterpart of JRebelDebugRunnerCommon, with parameter patching, execution
 * hooks, runner id, run check and configuration validation, but no settings editor and no content
 * descriptor creation.
 */
package com.talnolio.javarebel.idea.plugin.runner.api;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.ConfigurationPerRunnerSettings;
import com.intellij.execution.configurations.JavaParameters;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface JRebelRunnerCommon {
	void patch(JavaParameters javaParameters, RunProfile runProfile) throws ExecutionException;

	boolean execute(@NotNull ExecutionEnvironment environment, @Nullable ProgramRunner.Callback callback) throws ExecutionException;

	/**
	 * Gets only the RunProfile, not the state or environment.
	 */
	void preDoExecute(RunProfile runProfile) throws ExecutionException;

	void doExecute(RunContentDescriptor descriptor, Project project, ExecutionEnvironment environment) throws ExecutionException;
	
	/**
	 * Marked NotNull, so callers may use the id without a null check.
	 */
	@NotNull
	String getRunnerId();

	boolean canRun(@NotNull String executorId, @NotNull RunProfile profile);
	
	/**
	 * An invalid configuration is reported by throwing RuntimeConfigurationException.
	 */
	void checkConfiguration(RunnerSettings settings, ConfigurationPerRunnerSettings configurationPerRunnerSettings) throws RuntimeConfigurationException;

}

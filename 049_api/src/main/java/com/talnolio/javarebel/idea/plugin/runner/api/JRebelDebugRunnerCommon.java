/*
 * Declares the operations of a debug runner that works with IntelliJ execution types: a settings
 * editor for GenericDebuggerRunnerSettings, patching of launch parameters, hooks around execution,
 * creation of the run content descriptor, and checks on whether a profile can run.
 * RunnerCommonInstances stores and hands out one implementation of it.
 */
package com.talnolio.javarebel.idea.plugin.runner.api;

import com.intellij.debugger.impl.GenericDebuggerRunnerSettings;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.ConfigurationPerRunnerSettings;
import com.intellij.execution.configurations.JavaParameters;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface JRebelDebugRunnerCommon {
	SettingsEditor<GenericDebuggerRunnerSettings> getSettingsEditor(Executor executor, RunConfiguration configuration);

	/**
	 * Receives the JavaParameters of a launch together with its profile, so an implementation can
	 * change them before the process starts.
	 */
	void patch(JavaParameters javaParameters, RunProfile runProfile) throws ExecutionException;

	/**
	 * Unlike the run-mode version, this hook gets the RunProfileState and the whole environment,
	 * not just the profile.
	 */
	void preDoExecute(RunProfileState state, ExecutionEnvironment environment) throws ExecutionException;

	void doExecute(RunContentDescriptor descriptor, Project project, ExecutionEnvironment environment) throws ExecutionException;
	
	/**
	 * Takes the executor id, so the runner id can differ per executor, while the run-mode
	 * interface returns a single fixed id.
	 */
	String getRunnerId(String executorId);

	/**
	 * The environment must not be null, but the callback may be.
	 */
	boolean execute(@NotNull ExecutionEnvironment environment, @Nullable ProgramRunner.Callback callback) throws ExecutionException;

	boolean canRun(String executorId, String runnerId, RunProfile profile);
	
	/**
	 * Declares no checked exception, unlike the run-mode counterpart.
	 */
	void checkConfiguration(RunnerSettings settings, ConfigurationPerRunnerSettings configurationPerRunnerSettings);

	RunContentDescriptor createContentDescriptor(RunProfileState state, ExecutionEnvironment environment) throws ExecutionException;
}

/*
 * Wraps the platform's generic debugger runner so that each launch step goes through a shared
 * JRebelDebugRunnerCommon instance from RunnerCommonInstances.debug(). Launches follow a fixed
 * order: the common object's execute gate may stop the launch, preDoExecute runs before the
 * inherited doExecute, and the common doExecute receives the resulting descriptor afterwards. The
 * runner id, canRun, configuration checks and the settings editor are delegated, and patch lets
 * the common object adjust Java parameters after the inherited patch. For the run profile class
 * named in LIFERAY_CONFIG_CLASS, the debugger settings' INSTRUMENTING_AGENT field is read and
 * written by reflection, forced off during the launch and restored afterwards.
 */
package com.talnolio.javarebel.idea.plugin.runner;

import com.intellij.debugger.impl.GenericDebuggerRunner;
import com.intellij.debugger.impl.GenericDebuggerRunnerSettings;
import com.intellij.debugger.settings.DebuggerSettings;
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
import com.talnolio.javarebel.idea.plugin.deprecation.NeededUntil;
import com.talnolio.javarebel.idea.plugin.deprecation.TestedIntelliJVersions;
import com.talnolio.javarebel.idea.plugin.runner.api.JRebelDebugRunnerCommon;
import com.talnolio.javarebel.idea.plugin.runner.api.RunnerCommonInstances;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.logger.Log;

public class JRebelDebugRunner extends GenericDebuggerRunner {

    private static final Log log = Log.getInstance(JRebelDebugRunner.class);

    /**
     * Public field of DebuggerSettings that get and set look up by name; if the class lacks it,
     * both log an error and leave the settings untouched.
     */
    private static final String INSTRUMENTING_AGENT_FIELD = "INSTRUMENTING_AGENT";

    /**
     * Fully qualified run profile class name that isLiferay compares exactly, so subclasses and
     * any other class name take the ordinary launch path.
     */
    private static final String LIFERAY_CONFIG_CLASS = "com.liferay.ide.idea.server.LiferayServerConfiguration";

    public SettingsEditor<GenericDebuggerRunnerSettings> getSettingsEditor(final Executor executor, final RunConfiguration runConfiguration) {
        return getDebug().getSettingsEditor(executor, runConfiguration);
    }

    @Override
    public RunContentDescriptor doExecute(@NotNull final Project project, @NotNull final RunProfileState state, @Nullable final RunContentDescriptor runContentDescriptor, @NotNull final ExecutionEnvironment environment)
            throws ExecutionException {
        // The pre-step runs before the inherited launch so it can act on the state first, and the
        // post-step then gets the descriptor that the launch produced.
        getDebug().preDoExecute(state, environment);
        final RunContentDescriptor rd = super.doExecute(project, state, runContentDescriptor, environment);
        getDebug().doExecute(rd, project, environment);
        return rd;
    }

    @Override
    protected RunContentDescriptor doExecute(@NotNull final RunProfileState state, @NotNull final ExecutionEnvironment environment) throws ExecutionException {
        getDebug().preDoExecute(state, environment);
        // Only the matching run profile class goes through doExecuteLiferay, and both branches
        // yield the descriptor that is handed to the post-step.
        final RunContentDescriptor rd = isLiferay(environment) ?
                doExecuteLiferay(state, environment) :
                super.doExecute(state, environment);
        getDebug().doExecute(rd, environment.getProject(), environment);
        return rd;
    }

    @NotNull
    private JRebelDebugRunnerCommon getDebug() {
        // Fetched on every call rather than cached in a field, so each delegation uses whatever
        // instance RunnerCommonInstances returns at that moment.
        return RunnerCommonInstances.debug();
    }

    @Override
    @NotNull
    public String getRunnerId() {
        // The inherited id is passed in so the common object can derive this runner's id from it,
        // and canRun passes the same inherited id.
        return getDebug().getRunnerId(super.getRunnerId());
    }

    public boolean canRun(@NotNull final String executorId, @NotNull final RunProfile runProfile) {
        return getDebug().canRun(executorId, super.getRunnerId(), runProfile);
    }

    public void checkConfiguration(final RunnerSettings settings, final ConfigurationPerRunnerSettings configurationPerRunnerSettings) {
        getDebug().checkConfiguration(settings, configurationPerRunnerSettings);
    }

    @Override
    public void patch(final JavaParameters javaParameters, final RunnerSettings settings, final RunProfile runProfile,
                      final boolean beforeExecution) throws ExecutionException {
        super.patch(javaParameters, settings, runProfile, beforeExecution);
        // The inherited patch runs first, so the common object sees, and can change, the
        // parameters the generic debugger has already set.
        getDebug().patch(javaParameters, runProfile);
    }

    @NeededUntil(version = TestedIntelliJVersions.IJ_2019_3, comment = "execute(ExecutionEnvironment, Callback) is never called on 2020.1, callback inside env object")
    @Override
    public void execute(@NotNull final ExecutionEnvironment environment, @Nullable final ProgramRunner.Callback callback) throws ExecutionException {
        // A false result from the common object cancels the launch, so the inherited execute is
        // never reached and nothing is started.
        final boolean execute = getDebug().execute(environment, callback);
        if (!execute) {
            return;
        }
        super.execute(environment, callback);
    }

    @Override
    public void execute(@NotNull final ExecutionEnvironment environment) throws ExecutionException {
        // Same gate as the callback overload, with null passed because this overload receives no
        // callback.
        final boolean execute = getDebug().execute(environment, null);
        if (!execute) {
            return;
        }
        super.execute(environment);
    }

    @Override
    protected RunContentDescriptor createContentDescriptor(@NotNull final RunProfileState state,
                                                           @NotNull final ExecutionEnvironment environment) throws ExecutionException {
        // A non-null descriptor from the common object replaces the inherited one entirely, and
        // null falls back to the generic debugger's descriptor.
        final RunContentDescriptor descriptor = getDebug().createContentDescriptor(state, environment);
        if (descriptor != null) {
            return descriptor;
        }
        return super.createContentDescriptor(state, environment);
    }

    private boolean isLiferay(@NotNull final ExecutionEnvironment environment) {
        return LIFERAY_CONFIG_CLASS.equals(environment.getRunProfile().getClass().getName());
    }

    private RunContentDescriptor doExecuteLiferay(@NotNull final RunProfileState state, @NotNull final ExecutionEnvironment environment) throws ExecutionException {
        final DebuggerSettings debuggerSettings = DebuggerSettings.getInstance();
        // Null here means the field could not be read, so nothing is changed before or after the
        // launch, because set ignores null.
        final Boolean asyncEnabledState = get(debuggerSettings);
        try {
            if (asyncEnabledState != null) {
                set(debuggerSettings, false);
            }
            // If the field held true, it stays false for the length of this call and the finally
            // block sets it back to true, even when the launch throws.
            return super.doExecute(state, environment);
        } finally {
            set(debuggerSettings, asyncEnabledState);
        }
    }

    @NeededUntil(version = TestedIntelliJVersions.IJ_2017_1)
    private void set(final DebuggerSettings settings, final Boolean enabled) {
        if (enabled != null) {
            try {
                settings.getClass().getField(INSTRUMENTING_AGENT_FIELD).set(settings, enabled);
            } catch (IllegalAccessException e) {
                log.error("Failed to set " + INSTRUMENTING_AGENT_FIELD + " field", e);
            } catch (NoSuchFieldException e) {
                log.error("Failed to set " + INSTRUMENTING_AGENT_FIELD + " field", e);
            }
        }
    }

    @NeededUntil(version = TestedIntelliJVersions.IJ_2017_1)
    private Boolean get(final DebuggerSettings settings) {
        try {
            // The field value is unboxed to boolean and boxed again as the result, and either
            // caught exception falls through to the null return below.
            return (boolean) settings.getClass().getField(INSTRUMENTING_AGENT_FIELD).get(settings);
        } catch (IllegalAccessException e) {
            log.error("Failed to get " + INSTRUMENTING_AGENT_FIELD + " field", e);
        } catch (NoSuchFieldException e) {
            log.error("Failed to get " + INSTRUMENTING_AGENT_FIELD + " field", e);
        }
        return null;
    }
}

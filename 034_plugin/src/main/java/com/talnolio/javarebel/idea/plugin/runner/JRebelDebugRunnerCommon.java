package com.talnolio.javarebel.idea.plugin.runner;

import com.intellij.debugger.impl.GenericDebuggerRunnerSettings;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.ConfigurationPerRunnerSettings;
import com.intellij.execution.configurations.JavaCommandLine;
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
import com.talnolio.javarebel.idea.plugin.activation.JRebelIntellij;
import com.talnolio.javarebel.idea.plugin.runner.args.DetectJVM;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.common.jvm.JavaVM;

/**
 * Common IDEA integration API, most of the methods are based on IDEA integration API.
 *
 */
public class JRebelDebugRunnerCommon extends AbstractJRebelRunnerCommon {

  public static SettingsEditor<GenericDebuggerRunnerSettings> getSettingsEditor(Executor executor, RunConfiguration runConfiguration) {
    // Returning null means no settings page is shown for this runner.
    return null; // do not show settings
  }

  public static void patch(JavaParameters javaParameters, RunProfile profile) throws ExecutionException {
    AbstractJRebelRunnerCommon.patchInner(javaParameters, profile);
  }

  public static void preDoExecute(final RunProfileState runProfileState, final ExecutionEnvironment env) throws ExecutionException {
    final JRebelIntellij intellij = JRebelRunUtils.getJRebel();

    // Only Java command-line states get their parameters patched. fixBeforeExec below runs for
    // every state.
    if (runProfileState instanceof JavaCommandLine) {
        JavaParameters javaParameters = ((JavaCommandLine)runProfileState).getJavaParameters();
        // Throws ClassCastException if the profile is not a RunConfiguration.
        final JavaVM jvm = DetectJVM.getJVM(javaParameters, (RunConfiguration) env.getRunProfile(), intellij);
        JRebelRunUtils.patch(javaParameters, env.getRunProfile(), jvm, intellij);
    }

    // fix before exec
    JRebelRunUtils.fixBeforeExec(env.getRunProfile());
  }

  public static void doExecute(RunContentDescriptor rd, Project project) throws ExecutionException {
    // The descriptor is not used. Only the project is checked.
    RebelXmlCheck.checkRebelXmlAndDisplayNotification(project);
  }

  @NotNull
  public static String getRunnerId(String superId) {
    // From an isDebug caller this reports the base runner's id, so that caller sees the regular
    // debug runner. Every other caller gets the dedicated id.
    if (fakeRunnerId()) {
      return superId;
    }
    return "JRebel Debug";
  }

  // true when called from an isDebug check within the top stack frames
  private static boolean fakeRunnerId() {
    final StackTraceElement[] stack = Thread.currentThread().getStackTrace();
    // Frame 0 is usually getStackTrace, then this method, then getRunnerId, so only a few frames
    // of real callers are searched. A method named isDebug in any class matches.
    for (int i = 0; i < stack.length && i < 8; i++) {
      if ("isDebug".equals(stack[i].getMethodName())) {
        return true;
      }
    }
    return false;
  }

  public static void checkConfiguration(final RunnerSettings settings, final ConfigurationPerRunnerSettings configurationPerRunnerSettings) {
    //intentionally empty
  }

  public static boolean execute(@NotNull final ExecutionEnvironment env, @Nullable ProgramRunner.Callback callback) throws ExecutionException {
    return executeInner(env, callback);
  }

  public static boolean canRun(String executorId, String superId, RunProfile runProfile) {
    // Outside an isDebug call, the executor id must equal "JRebel Debug" for this to return true.
    return canRunInner(executorId, runProfile, getRunnerId(superId));
  }
}

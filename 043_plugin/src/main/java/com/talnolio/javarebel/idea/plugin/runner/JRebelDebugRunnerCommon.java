package com.talnolio.javarebel.idea.plugin.runner;

import com.intellij.debugger.impl.GenericDebuggerRunnerSettings;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.ConfigurationPerRunnerSettings;
import com.intellij.execution.configurations.JavaCommandLine;
import com.intellij.execution.configurations.JavaParameters;
import com.intellij.execution.configurations.LocatableConfigurationBase;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.remote.RemoteConfiguration;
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
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

public class JRebelDebugRunnerCommon implements com.talnolio.javarebel.idea.plugin.runner.api.JRebelDebugRunnerCommon {

  public SettingsEditor<GenericDebuggerRunnerSettings> getSettingsEditor(Executor executor, RunConfiguration runConfiguration) {
    return null;
  }

  /**
   * Looks up the JRebel instance twice: once to detect the JVM and once for the patch itself.
   */
  public void patch(JavaParameters javaParameters, RunProfile profile)
      throws ExecutionException {
    JavaVM jvm = DetectJVM.getJVM(javaParameters, (RunConfiguration) profile, JRebelRunUtils.getJRebel());
    JRebelIntellij jRebel = JRebelRunUtils.getJRebel();
    JRebelRunUtils.patch(javaParameters, profile, jvm, jRebel);
  }

  /**
   * Only states that expose a Java command line get their parameters patched; fixBeforeExec runs
   * for every state.
   */
  public void preDoExecute(RunProfileState runProfileState, ExecutionEnvironment env) throws ExecutionException {
    JRebelIntellij jRebel = JRebelRunUtils.getJRebel();
    if (runProfileState instanceof JavaCommandLine) {
      JavaParameters javaParameters = ((JavaCommandLine) runProfileState).getJavaParameters();
      JavaVM jvm = DetectJVM.getJVM(javaParameters, (RunConfiguration) env.getRunProfile(), jRebel);
      JRebelRunUtils.patch(javaParameters, env.getRunProfile(), jvm, jRebel);
    }
    JRebelRunUtils.fixBeforeExec(env.getRunProfile());
  }

  public void doExecute(RunContentDescriptor rd, Project project, ExecutionEnvironment env) throws ExecutionException {
    RebelXmlCheck.checkRebelXmlAndDisplayNotification(env);
  }

  /**
   * No custom descriptor: the debugger runner builds its default one.
   */
  public RunContentDescriptor createContentDescriptor(RunProfileState state, ExecutionEnvironment env) throws ExecutionException {
    return null;
  }

  @NotNull
  public String getRunnerId(String superId) {
    if (fakeRunnerId()) {
      return superId;
    }
    return "JRebel Debug";
  }

  /**
   * Returns true when called from an "isDebug" check within the topmost stack frames,
   * so that the debugger's own runner id is reported instead.
   */
  private static boolean fakeRunnerId() {
    // The first eight frames include getStackTrace, fakeRunnerId and getRunnerId themselves, so
    // only a few caller frames above them are searched.
    StackTraceElement[] stack = Thread.currentThread().getStackTrace();
    for (int i = 0; i < stack.length && i < 8; i++) {
      if ("isDebug".equals(stack[i].getMethodName())) {
        return true;
      }
    }
    return false;
  }

  public boolean execute(@NotNull final ExecutionEnvironment env, @Nullable ProgramRunner.Callback callback) throws ExecutionException {
    // A missing custom property parses as false, so license validation runs unless the property is
    // set to true.
    boolean ignore = Boolean.parseBoolean(JRebelConfiguration.getDefault().getCustomProperty("rebel.intellij.ignore.license"));

    // Returns false only when validation runs and fails; otherwise always true.
    if (!ignore && !JRebelRunUtils.validateLicense(env.getProject())) {
      return false;
    }

    return true;
  }

  /**
   * Needs JRebel configured, a matching runner id, and a locatable, non-remote configuration;
   * Gradle run profiles are always refused.
   */
  public boolean canRun(final String executorId, final String superId, final RunProfile runProfile) {
    // getRunnerId can return superId here as well when an isDebug frame is near the top of the
    // stack.
    if (JRebelRunUtils.isRebelConfigured() &&
        executorId.equals(getRunnerId(superId)) &&
        runProfile instanceof LocatableConfigurationBase &&
        !(runProfile instanceof RemoteConfiguration)) {
      if (JRebelRunnerCommon.isGradleRunProfile(runProfile)) {
        return false;
      } else {
        return true;
      }
    }
    return false;
  }

  public void checkConfiguration(RunnerSettings settings, ConfigurationPerRunnerSettings configurationPerRunnerSettings) {
  }
}

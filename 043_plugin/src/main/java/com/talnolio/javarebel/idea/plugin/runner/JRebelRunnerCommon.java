/*
 * Hooks a Java run configuration into the IDE's run machinery so it can start with the rebel agent
 * attached. canRun picks the profiles this runner handles. execute gates a run on the license
 * check, and preDoExecute adjusts the profile before it starts. patch rewrites the Java launch
 * parameters for the detected JVM, and doExecute then checks the rebel.xml files.
 */
package com.talnolio.javarebel.idea.plugin.runner;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.ConfigurationPerRunnerSettings;
import com.intellij.execution.configurations.JavaParameters;
import com.intellij.execution.configurations.LocatableConfigurationBase;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.remote.RemoteConfiguration;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.externalSystem.service.execution.ExternalSystemRunConfiguration;
import com.intellij.openapi.project.Project;
import com.talnolio.javarebel.idea.plugin.activation.JRebelIntellij;
import com.talnolio.javarebel.idea.plugin.runner.args.DetectJVM;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;

public class JRebelRunnerCommon implements com.talnolio.javarebel.idea.plugin.runner.api.JRebelRunnerCommon {

  private static final Log log = Log.getInstance(JRebelRunnerCommon.class);

  /**
   * The JVM is detected from the launch parameters and run configuration first, because the patch
   * step needs it. The cast assumes every profile passed in is a RunConfiguration.
   */
  public void patch(JavaParameters javaParameters, RunProfile profile) throws ExecutionException {
    JavaVM jvm = DetectJVM.getJVM(javaParameters, (RunConfiguration) profile, JRebelRunUtils.getJRebel());
    JRebelIntellij jRebel = JRebelRunUtils.getJRebel();

    JRebelRunUtils.patch(javaParameters, profile, jvm, jRebel);
  }

  public boolean execute(@NotNull ExecutionEnvironment env,
                                @Nullable ProgramRunner.Callback callback) throws ExecutionException {
    // When the property is unset, parseBoolean gets null and yields false, so the license is
    // checked by default.
    boolean ignore = Boolean.parseBoolean(JRebelConfiguration.getDefault().getCustomProperty("rebel.intellij.ignore.license"));
    // Returning false stops the run; true lets it go ahead.
    if (!ignore && !JRebelRunUtils.validateLicense(env.getProject())) return false;

    return true;
  }

  public void preDoExecute(RunProfile profile) throws ExecutionException {
    JRebelRunUtils.fixBeforeExec(profile);
  }

  /**
   * Only the rebel.xml check runs here, on the artifacts that the environment's run profile deploys.
   */
  public void doExecute(RunContentDescriptor descriptor, Project project, ExecutionEnvironment executionEnvironment) throws ExecutionException {
    RebelXmlCheck.checkRebelXmlAndDisplayNotification(executionEnvironment);
  }

  @NotNull
  public String getRunnerId() {
    // canRun accepts only an executor whose id equals this string.
    return "JRebel Executor";
  }

  /**
   * All five tests must pass. A RemoteConfiguration is turned away even though it is locatable,
   * and so are Gradle task profiles.
   */
  public boolean canRun(@NotNull String executorId, @NotNull RunProfile runProfile) {
    return JRebelRunUtils.isRebelConfigured() &&
      executorId.equals(getRunnerId()) &&
      runProfile instanceof LocatableConfigurationBase &&
      !(runProfile instanceof RemoteConfiguration) &&
      !isGradleRunProfile(runProfile);
  }

  public static boolean isGradleRunProfile(RunProfile runProfile) {
    if (runProfile instanceof ExternalSystemRunConfiguration) {
      ExternalSystemRunConfiguration externalConf = (ExternalSystemRunConfiguration) runProfile;
      // The type's class name is compared as a string, so the Gradle plugin's classes need not be
      // loaded. Any other external system, such as a Maven task, returns false.
      String typeClassName = externalConf.getType().getClass().getName();
      if ("org.jetbrains.plugins.gradle.service.execution.GradleExternalTaskConfigurationType".equals(typeClassName)) {
        return true;
      }
    }
    return false;
  }

  /**
   * The body is empty, so no settings are rejected.
   */
  public void checkConfiguration(RunnerSettings settings,
                                        ConfigurationPerRunnerSettings configurationPerRunnerSettings) throws RuntimeConfigurationException {
  }

}

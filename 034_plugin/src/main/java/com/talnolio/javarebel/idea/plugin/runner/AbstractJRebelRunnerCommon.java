package com.talnolio.javarebel.idea.plugin.runner;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.JavaParameters;
import com.intellij.execution.configurations.LocatableConfigurationBase;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.remote.RemoteConfiguration;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.openapi.externalSystem.service.execution.ExternalSystemRunConfiguration;
import com.talnolio.javarebel.idea.plugin.activation.JRebelIntellij;
import com.talnolio.javarebel.idea.plugin.runner.args.DetectJVM;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

/**
 * Common IDEA integration API, most of the methods are based on IDEA integration API.
 *
 */
public abstract class AbstractJRebelRunnerCommon {

  /**
   * Read once when the class loads, so changing the property takes effect only after a restart. A
   * missing property, or any value other than "true" in any letter case, gives false.
   */
  private static final boolean ignoreLicenseOnStartup = Boolean.parseBoolean(JRebelConfiguration.getDefault().getCustomProperty("rebel.intellij.ignore.license"));

  static void patchInner(JavaParameters javaParameters, RunProfile profile) throws ExecutionException {
    // Throws ClassCastException if the profile is not a RunConfiguration.
    final JavaVM jvm = DetectJVM.getJVM(javaParameters, (RunConfiguration) profile, JRebelRunUtils.getJRebel());

    final JRebelIntellij intellij = JRebelRunUtils.getJRebel();
    JRebelRunUtils.patch(javaParameters, profile, jvm, intellij);
  }

  static boolean executeInner(@NotNull final ExecutionEnvironment env, @Nullable ProgramRunner.Callback callback) throws ExecutionException {
    // When the property is true, the license check is not made and this returns true.
    return ignoreLicenseOnStartup || JRebelRunUtils.validateLicense(env.getProject());
  }

  static boolean canRunInner(String executorId, RunProfile runProfile, String runnerId) {
    // Checked first so nothing else is evaluated when nothing is configured. Throws
    // NullPointerException on a null executorId.
    return JRebelRunUtils.isRebelConfigured() &&
        executorId.equals(runnerId) &&
        runProfile instanceof LocatableConfigurationBase &&
        !(runProfile instanceof RemoteConfiguration)
        && !isGradleRunProfile(runProfile)
        ;
  }

  // Gradle external task configurations are not handled by this runner
  private static boolean isGradleRunProfile(RunProfile runProfile) {
    if (runProfile instanceof ExternalSystemRunConfiguration) {
      ExternalSystemRunConfiguration externalConf = (ExternalSystemRunConfiguration) runProfile;
      // Matching on the class name needs no compile-time reference to that type. A renamed type
      // would no longer match.
      String typeClassName = externalConf.getType().getClass().getName();
      if ("org.jetbrains.plugins.gradle.service.execution.GradleExternalTaskConfigurationType".equals(typeClassName))
        return true;
    }
    return false;
  }
}

/*
 * Hooks into launch parameter patching to offer license activation before a Run or Debug launch
 * whose VM arguments already include the agent jar. Any failure is logged so the launch goes on.
 */
package com.talnolio.javarebel.idea.plugin.runner;

import com.intellij.execution.Executor;
import com.intellij.execution.configurations.JavaParameters;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.executors.DefaultDebugExecutor;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.runners.JavaProgramPatcher;
import com.intellij.openapi.project.Project;

import org.zeroturnaround.jrebel.client.logger.Log;

public class PreRunChecks extends JavaProgramPatcher {

  private static final Log log = Log.getInstance(PreRunChecks.class);

  @Override
  public void patchJavaParameters(Executor executor, RunProfile runProfile, JavaParameters javaParameters) {
    log.debug("Executor: " + executor.getClass().getName());
    if (runProfile instanceof RunConfiguration) {
      checkLicense(executor, (RunConfiguration) runProfile, javaParameters);
    }
  }

  private void checkLicense(Executor executor, RunConfiguration runConfiguration, JavaParameters javaParameters) {
    // Other executors, such as custom ones, skip the license check entirely.
    if (executor.getId().equals(DefaultRunExecutor.EXECUTOR_ID) || executor.getId().equals(DefaultDebugExecutor.EXECUTOR_ID)) {
      try {
        if (hasJRebelArgs(javaParameters)) {
          Project project = runConfiguration.getProject();
          JRebelRunUtils.validateLicense(project);
        }
      } catch (Throwable t) {
        log.error(t);
      }
    }
  }

  /**
   * An argument matches only if it starts with -javaagent: and ends with the jar name.
   * "-javaagent:/x/jrebel.jar" matches, but "-javaagent:/x/jrebel.jar=opt" does not.
   */
  private boolean hasJRebelArgs(JavaParameters javaParameters) {
    for (String arg : javaParameters.getVMParametersList().getArray()) {
      if (arg.startsWith("-javaagent:") && (arg.endsWith("jrebel.jar") || arg.endsWith("jrebel-bootstrap.jar"))) {
        return true;
      }
    }
    return false;
  }

}

// Compile-only stand-in for the Maven plug-in class org.jetbrains.idea.maven.execution.MavenExternalExecutor (bundled
// with the IDE, not served by a registry); the IDE provides the real one. Here the build runs as an "mvn" process (of
// the configured Maven home, else the one on the PATH) in the working directory, and the console sees its output.
package org.jetbrains.idea.maven.execution;

import com.intellij.execution.process.OSProcessHandler;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.idea.maven.project.MavenConsole;
import org.jetbrains.idea.maven.project.MavenGeneralSettings;

public class MavenExternalExecutor extends MavenExecutor {

  private final MavenGeneralSettings generalSettings;

  private final MavenRunnerSettings runnerSettings;

  public MavenExternalExecutor(Project project, MavenRunnerParameters parameters, MavenGeneralSettings generalSettings,
                               MavenRunnerSettings runnerSettings, MavenConsole console) {
    super(parameters, console);
    this.generalSettings = generalSettings;
    this.runnerSettings = runnerSettings;
  }

  public boolean execute(ProgressIndicator indicator) {
    List<String> command = new ArrayList<String>();
    String mavenHome = generalSettings.getMavenHome();
    command.add(mavenHome == null || mavenHome.length() == 0 ? "mvn" : new File(new File(mavenHome, "bin"), "mvn").getPath());
    for (Map.Entry<String, String> property : runnerSettings.getMavenProperties().entrySet()) {
      command.add("-D" + property.getKey() + "=" + property.getValue());
    }
    StringBuilder profiles = new StringBuilder();
    for (Map.Entry<String, Boolean> profile : myParameters.getProfilesMap().entrySet()) {
      profiles.append(profiles.length() == 0 ? "" : ",").append(profile.getValue() ? "" : "!").append(profile.getKey());
    }
    if (profiles.length() > 0) {
      command.add("-P" + profiles);
    }
    command.addAll(myParameters.getGoals());
    try {
      Process process = new ProcessBuilder(command).directory(new File(myParameters.getWorkingDirPath()))
          .redirectErrorStream(true).start();
      OSProcessHandler handler = new OSProcessHandler(process, String.join(" ", command));
      myConsole.attachToProcess(handler);
      handler.startNotify();
      handler.waitFor();
      return process.waitFor() == 0;
    }
    catch (IOException e) {
      myConsole.printMessage(MavenExecutionOptions.LoggingLevel.ERROR.getLevel(), "Failed to start Maven", e);
      return false;
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return false;
    }
  }
}

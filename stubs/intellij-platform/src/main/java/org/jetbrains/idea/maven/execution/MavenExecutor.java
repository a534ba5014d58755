// Compile-only stand-in for the Maven plug-in class org.jetbrains.idea.maven.execution.MavenExecutor (bundled with the
// IDE, not served by a registry); the IDE provides the real one. Runs one Maven build and tells whether it succeeded.
package org.jetbrains.idea.maven.execution;

import com.intellij.openapi.progress.ProgressIndicator;

import org.jetbrains.idea.maven.project.MavenConsole;

public abstract class MavenExecutor {

  protected final MavenRunnerParameters myParameters;

  protected final MavenConsole myConsole;

  protected MavenExecutor(MavenRunnerParameters parameters, MavenConsole console) {
    myParameters = parameters;
    myConsole = console;
  }

  public abstract boolean execute(ProgressIndicator indicator);
}

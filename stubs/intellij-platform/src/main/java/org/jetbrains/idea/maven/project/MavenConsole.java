// Compile-only stand-in for the Maven plug-in class org.jetbrains.idea.maven.project.MavenConsole (bundled with the
// IDE, not served by a registry); the IDE provides the real one. The console that a Maven run prints to: messages
// below the console's level are dropped.
package org.jetbrains.idea.maven.project;

import com.intellij.execution.process.ProcessHandler;

import org.jetbrains.idea.maven.execution.MavenExecutionOptions;

public abstract class MavenConsole {

  public enum OutputType {
    NORMAL, SYSTEM, ERROR
  }

  private final int outputLevel;

  private final boolean printStackTrace;

  private boolean finished;

  public MavenConsole(MavenExecutionOptions.LoggingLevel outputLevel, boolean printStackTrace) {
    this.outputLevel = outputLevel.getLevel();
    this.printStackTrace = printStackTrace;
  }

  public boolean isSuppressed(int level) {
    return level < outputLevel;
  }

  public abstract boolean canPause();

  public abstract boolean isOutputPaused();

  public abstract void setOutputPaused(boolean outputPaused);

  public abstract void attachToProcess(ProcessHandler processHandler);

  public void printMessage(int level, String string, Throwable throwable) {
    if (isSuppressed(level)) {
      return;
    }
    doPrint(string + System.lineSeparator(), level >= MavenExecutionOptions.LoggingLevel.ERROR.getLevel()
        ? OutputType.ERROR : OutputType.NORMAL);
    if (throwable != null && printStackTrace) {
      doPrint(String.valueOf(throwable) + System.lineSeparator(), OutputType.ERROR);
    }
  }

  public void systemMessage(int level, String string, Throwable throwable) {
    printMessage(level, string, throwable);
  }

  protected abstract void doPrint(String text, OutputType type);

  public void finish() {
    finished = true;
  }

  public boolean isFinished() {
    return finished;
  }
}

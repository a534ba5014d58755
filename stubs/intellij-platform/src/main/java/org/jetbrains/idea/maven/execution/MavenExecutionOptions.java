// Compile-only stand-in for the Maven plug-in class org.jetbrains.idea.maven.execution.MavenExecutionOptions (bundled
// with the IDE, not served by a registry); the IDE provides the real one.
package org.jetbrains.idea.maven.execution;

public class MavenExecutionOptions {

  /** Maven's logging levels, most detailed first. */
  public enum LoggingLevel {
    DEBUG("Debug", 0), INFO("Info", 1), WARN("Warn", 2), ERROR("Error", 3), FATAL("Fatal", 4), DISABLED("Disabled", 5);

    private final String displayString;

    private final int level;

    LoggingLevel(String displayString, int level) {
      this.displayString = displayString;
      this.level = level;
    }

    public String getDisplayString() {
      return displayString;
    }

    public int getLevel() {
      return level;
    }
  }
}

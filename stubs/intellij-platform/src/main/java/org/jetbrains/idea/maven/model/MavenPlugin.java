// Compile-only stand-in for the Maven plug-in class org.jetbrains.idea.maven.model.MavenPlugin (bundled with the IDE,
// not served by a registry); the IDE provides the real one. A build plug-in of a Maven project with its executions.
package org.jetbrains.idea.maven.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MavenPlugin implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String groupId;

  private final String artifactId;

  private final String version;

  private final List<Execution> executions;

  public MavenPlugin(String groupId, String artifactId, String version, List<Execution> executions) {
    this.groupId = groupId;
    this.artifactId = artifactId;
    this.version = version;
    this.executions = executions == null ? new ArrayList<Execution>() : executions;
  }

  public String getGroupId() {
    return groupId;
  }

  public String getArtifactId() {
    return artifactId;
  }

  public String getVersion() {
    return version;
  }

  public List<Execution> getExecutions() {
    return executions;
  }

  public String toString() {
    return groupId + ":" + artifactId + ":" + version;
  }

  /** One execution of the plug-in, with its id and goals. */
  public static class Execution implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String executionId;

    private final List<String> goals;

    public Execution(String executionId, List<String> goals) {
      this.executionId = executionId;
      this.goals = goals == null ? new ArrayList<String>() : goals;
    }

    public String getExecutionId() {
      return executionId;
    }

    public List<String> getGoals() {
      return goals;
    }
  }
}

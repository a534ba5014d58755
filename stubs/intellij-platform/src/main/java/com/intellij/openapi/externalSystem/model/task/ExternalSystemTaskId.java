// Compile-only stand-in for the IntelliJ platform class com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
// (newer than openapi 7.0.3); the IDE provides the real one. The id of one task of an external system in a project.
package com.intellij.openapi.externalSystem.model.task;

import com.intellij.openapi.externalSystem.model.ProjectSystemId;
import com.intellij.openapi.project.Project;

import java.util.concurrent.atomic.AtomicLong;

public class ExternalSystemTaskId {

  private static final AtomicLong COUNTER = new AtomicLong();

  private final ProjectSystemId projectSystemId;

  private final ExternalSystemTaskType type;

  private final String projectName;

  private final long id;

  protected ExternalSystemTaskId() {
    this(null, null, null);
  }

  private ExternalSystemTaskId(ProjectSystemId projectSystemId, ExternalSystemTaskType type, String projectName) {
    this.projectSystemId = projectSystemId;
    this.type = type;
    this.projectName = projectName;
    this.id = COUNTER.incrementAndGet();
  }

  public static ExternalSystemTaskId create(ProjectSystemId projectSystemId, ExternalSystemTaskType type, Project project) {
    return new ExternalSystemTaskId(projectSystemId, type, project.getName());
  }

  public ProjectSystemId getProjectSystemId() {
    return projectSystemId;
  }

  public ExternalSystemTaskType getType() {
    return type;
  }

  public String toString() {
    return id + " [" + type + " " + projectName + "]";
  }
}

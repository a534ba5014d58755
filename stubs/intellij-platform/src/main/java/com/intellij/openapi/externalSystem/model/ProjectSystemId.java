// Compile-only stand-in for the IntelliJ platform class com.intellij.openapi.externalSystem.model.ProjectSystemId
// (newer than openapi 7.0.3); the IDE provides the real one. The id of an external build system such as Gradle.
package com.intellij.openapi.externalSystem.model;

import java.io.Serializable;

public class ProjectSystemId implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String id;

  private final String readableName;

  public ProjectSystemId(String id) {
    this(id, id);
  }

  public ProjectSystemId(String id, String readableName) {
    this.id = id;
    this.readableName = readableName;
  }

  public String getId() {
    return id;
  }

  public String getReadableName() {
    return readableName;
  }

  public boolean equals(Object o) {
    return this == o || o instanceof ProjectSystemId && id.equals(((ProjectSystemId) o).id);
  }

  public int hashCode() {
    return id.hashCode();
  }

  public String toString() {
    return id;
  }
}

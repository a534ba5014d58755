// Compile-only stand-in for the IntelliJ platform class
// com.intellij.openapi.externalSystem.model.project.AbstractNamedData (newer than openapi 7.0.3); the IDE provides
// the real one. Data of a project model node that belongs to an external system and has a name.
package com.intellij.openapi.externalSystem.model.project;

import com.intellij.openapi.externalSystem.model.ProjectSystemId;

import java.io.Serializable;

public abstract class AbstractNamedData implements Serializable {

  private static final long serialVersionUID = 1L;

  private final ProjectSystemId owner;

  private String externalName;

  private String internalName;

  protected AbstractNamedData(ProjectSystemId owner, String externalName) {
    this(owner, externalName, externalName);
  }

  protected AbstractNamedData(ProjectSystemId owner, String externalName, String internalName) {
    this.owner = owner;
    this.externalName = externalName;
    this.internalName = internalName;
  }

  public ProjectSystemId getOwner() {
    return owner;
  }

  public String getExternalName() {
    return externalName;
  }

  public void setExternalName(String externalName) {
    this.externalName = externalName;
  }

  public String getInternalName() {
    return internalName;
  }

  public void setInternalName(String internalName) {
    this.internalName = internalName;
  }
}

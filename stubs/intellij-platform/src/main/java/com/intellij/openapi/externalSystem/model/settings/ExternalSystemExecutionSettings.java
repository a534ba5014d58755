// Compile-only stand-in for the IntelliJ platform class
// com.intellij.openapi.externalSystem.model.settings.ExternalSystemExecutionSettings (newer than openapi 7.0.3); the
// IDE provides the real one. The arguments that an external build run gets.
package com.intellij.openapi.externalSystem.model.settings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ExternalSystemExecutionSettings implements Serializable {

  private static final long serialVersionUID = 1L;

  private final List<String> arguments = new ArrayList<String>();

  public List<String> getArguments() {
    return arguments;
  }

  public ExternalSystemExecutionSettings withArguments(Collection<String> arguments) {
    this.arguments.addAll(arguments);
    return this;
  }
}

// Compile-only stand-in for the IntelliJ platform class com.intellij.execution.configurations.LocatableConfigurationBase (newer than openapi 7.0.3); the IDE provides the real one.
package com.intellij.execution.configurations;

import com.intellij.openapi.project.Project;

public abstract class LocatableConfigurationBase extends RunConfigurationBase {
  protected LocatableConfigurationBase(Project project, ConfigurationFactory factory, String name) {
    super(project, factory, name);
  }
}

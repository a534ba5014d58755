// Compile-only stand-in for the IntelliJ platform class com.intellij.openapi.externalSystem.service.execution.ExternalSystemRunConfiguration (newer than openapi 7.0.3); the IDE provides the real one.
package com.intellij.openapi.externalSystem.service.execution;

import com.intellij.execution.configurations.LocatableConfigurationBase;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.openapi.project.Project;

/** A run configuration that runs tasks of an external build system (Gradle, ...). */
public abstract class ExternalSystemRunConfiguration extends LocatableConfigurationBase {
  protected ExternalSystemRunConfiguration(Project project, ConfigurationFactory factory, String name) {
    super(project, factory, name);
  }
}

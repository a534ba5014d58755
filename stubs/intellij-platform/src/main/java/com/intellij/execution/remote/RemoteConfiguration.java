// Compile-only stand-in for the IntelliJ platform class com.intellij.execution.remote.RemoteConfiguration (newer than openapi 7.0.3); the IDE provides the real one.
package com.intellij.execution.remote;

import com.intellij.execution.configurations.LocatableConfigurationBase;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.openapi.project.Project;

/** The "Remote JVM Debug" run configuration. */
public abstract class RemoteConfiguration extends LocatableConfigurationBase {
  protected RemoteConfiguration(Project project, ConfigurationFactory factory, String name) {
    super(project, factory, name);
  }
}

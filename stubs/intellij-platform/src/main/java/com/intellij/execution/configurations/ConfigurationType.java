// Compile-only stand-in for the IntelliJ platform interface com.intellij.execution.configurations.ConfigurationType in its newer form
// (getId()) that replaces the openapi 7.0.3 one; the IDE provides the real one.
package com.intellij.execution.configurations;

import com.intellij.openapi.components.ApplicationComponent;

import javax.swing.Icon;

public interface ConfigurationType extends ApplicationComponent {

  String getDisplayName();

  String getConfigurationTypeDescription();

  Icon getIcon();

  String getId();

  ConfigurationFactory[] getConfigurationFactories();
}

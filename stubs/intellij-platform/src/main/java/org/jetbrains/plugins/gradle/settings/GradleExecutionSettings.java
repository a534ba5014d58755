// Compile-only stand-in for the Gradle plug-in class org.jetbrains.plugins.gradle.settings.GradleExecutionSettings
// (bundled with the IDE, not served by a registry); the IDE provides the real one.
package org.jetbrains.plugins.gradle.settings;

import com.intellij.openapi.externalSystem.model.settings.ExternalSystemExecutionSettings;

public class GradleExecutionSettings extends ExternalSystemExecutionSettings {

  private static final long serialVersionUID = 1L;
}

// Compile-only stand-in for the IntelliJ platform class com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil
// (newer than openapi 7.0.3); the IDE provides the real one. Here only the lookup of a run's execution settings,
// which the external system's manager registers as a project component, and the external project id and module type
// that the external system keeps among a module's options.
package com.intellij.openapi.externalSystem.util;

import com.intellij.openapi.externalSystem.model.ProjectSystemId;
import com.intellij.openapi.externalSystem.model.settings.ExternalSystemExecutionSettings;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;

public class ExternalSystemApiUtil {

  private ExternalSystemApiUtil() {
  }

  @SuppressWarnings("unchecked")
  public static <S extends ExternalSystemExecutionSettings> S getExecutionSettings(Project project, String linkedProjectPath,
                                                                                  ProjectSystemId externalSystemId) {
    return (S) project.getComponent(ExternalSystemExecutionSettings.class);
  }

  /** The module's id in its external (Gradle, Maven) project; null for a module that no external system manages. */
  public static String getExternalProjectId(Module module) {
    return module.getOptionValue("external.linked.project.id");
  }

  /** The kind of module the external system made, e.g. "sourceSet"; null when it has none. */
  public static String getExternalModuleType(Module module) {
    return module.getOptionValue("external.system.module.type");
  }
}

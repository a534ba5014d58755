// Compile-only stand-in for the IntelliJ platform Gradle plug-in class org.jetbrains.plugins.gradle.model.data.GradleSourceSetData; the IDE's
// Gradle plug-in provides the real one. The data of one source set of a Gradle module.
package org.jetbrains.plugins.gradle.model.data;

import com.intellij.openapi.externalSystem.model.Key;
import com.intellij.openapi.externalSystem.model.ProjectKeys;
import com.intellij.openapi.externalSystem.model.ProjectSystemId;
import com.intellij.openapi.externalSystem.model.project.ModuleData;

public class GradleSourceSetData extends ModuleData {

  private static final long serialVersionUID = 1L;

  public static final Key<GradleSourceSetData> KEY = Key.create(GradleSourceSetData.class, ProjectKeys.MODULE.getProcessingWeight() + 1);

  public GradleSourceSetData(String id, ProjectSystemId owner, String externalName) {
    super(id, owner, externalName);
  }
}

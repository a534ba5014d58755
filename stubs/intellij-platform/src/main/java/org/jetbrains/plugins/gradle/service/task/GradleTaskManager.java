// Compile-only stand-in for the Gradle plug-in class org.jetbrains.plugins.gradle.service.task.GradleTaskManager
// (bundled with the IDE, not served by a registry); the IDE provides the real one, which runs Gradle tasks through the
// Gradle tooling API. Here a run is refused.
package org.jetbrains.plugins.gradle.service.task;

import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId;
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationListener;

import java.util.List;

import org.jetbrains.plugins.gradle.settings.GradleExecutionSettings;

public class GradleTaskManager {

  public void executeTasks(ExternalSystemTaskId id, List<String> taskNames, String projectPath,
                           GradleExecutionSettings settings, String jvmParametersSetup,
                           ExternalSystemTaskNotificationListener listener) {
    throw new UnsupportedOperationException("Gradle tasks run only inside the IDE");
  }
}

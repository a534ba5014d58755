/*
 * Runs one Gradle task for a project through IntelliJ's Gradle task manager, adding an init script
 * and an output directory property, and returns the text the build produced. Execution settings
 * are resolved from the project's base path. The task manager's executeTasks method is found and
 * called by reflection. A GradleBuildListener passed to that call gathers the output, which is
 * read once the call returns.
 */
package com.talnolio.javarebel.idea.plugin.gradle;

import com.intellij.openapi.externalSystem.model.ProjectSystemId;
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId;
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationListener;
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskType;
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil;
import com.intellij.openapi.project.Project;
import com.talnolio.javarebel.idea.plugin.deprecation.NeededUntil;
import com.talnolio.javarebel.idea.plugin.deprecation.TestedIntelliJVersions;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetbrains.plugins.gradle.service.task.GradleTaskManager;
import org.jetbrains.plugins.gradle.settings.GradleExecutionSettings;
import org.jetbrains.plugins.gradle.util.GradleConstants;

@NeededUntil(version = TestedIntelliJVersions.IJ_2016_2)
public class GradleUtils14 extends GradleUtils {

  @Override
  public String runTask(Project project, File gradleInit, File targetFile, String task) throws IOException {
    GradleTaskManager gradleTaskManager = new GradleTaskManager();

    ProjectSystemId projectSystemId = GradleConstants.SYSTEM_ID;
    ExternalSystemTaskId taskId = ExternalSystemTaskId.create(projectSystemId, ExternalSystemTaskType.EXECUTE_TASK, project);
    String path = project.getBasePath();
    // The base path serves both to resolve these settings and as the project root passed to the
    // task.
    GradleExecutionSettings executionSettings = ExternalSystemApiUtil.getExecutionSettings(project, path, projectSystemId);

    GradleBuildListener listener = new GradleBuildListener();

    try {
      // Looked up by its exact eight-parameter signature; if the task manager has no such method,
      // NoSuchMethodException is raised and rethrown below as a RuntimeException.
      Method executeTasks = GradleTaskManager.class.getMethod("executeTasks", ExternalSystemTaskId.class, List.class, String.class, GradleExecutionSettings.class, List.class, List.class, String.class, ExternalSystemTaskNotificationListener.class);

      // Program parameters are copied into an ArrayList so the list is growable, unlike the
      // fixed-size Arrays.asList view. For init script a/init.gradle and target directory /out
      // they become --init-script a/init.gradle -Prebel.rebelXmlDirectory=/out.
      executeTasks.invoke(gradleTaskManager,
              taskId, // IJ will report the status of this task to this ID
              Collections.singletonList(task), // tasks that will be ran
              path, // project root path
              executionSettings,
              Collections.emptyList(), // JVM parameters, we don't use any
              new ArrayList<>(Arrays.asList("--init-script", gradleInit.getPath(), "-Prebel.rebelXmlDirectory=" + targetFile.getAbsolutePath())), // program parameters, add the init script to pick up the rebel.xml configuration and assign the output location
              null,
              listener
      );
    } catch (ReflectiveOperationException e) {
      // Covers lookup failures and, through InvocationTargetException, exceptions thrown by
      // executeTasks itself.
      throw new RuntimeException(e);
    }

    return listener.getOutput();
  }
}

/*
 * Runs one named Gradle task in the project's base directory through GradleTaskManager. The
 * execution settings come from the project's Gradle settings, extended with an init script and the
 * rebel.xml target directory as a project property. The text collected by a GradleBuildListener is
 * returned once executeTasks returns.
 */
package com.talnolio.javarebel.idea.plugin.gradle;

import com.intellij.openapi.externalSystem.model.ProjectSystemId;
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId;
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskType;
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil;
import com.intellij.openapi.project.Project;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import org.jetbrains.plugins.gradle.service.task.GradleTaskManager;
import org.jetbrains.plugins.gradle.settings.GradleExecutionSettings;
import org.jetbrains.plugins.gradle.util.GradleConstants;

/**
 * Utils class for gradle, running tasks through GradleTaskManager.
 */
public class GradleUtils17 extends GradleUtils {

  public String runTask(Project project, File gradleInit, File targetFile, String task) throws IOException {

    GradleTaskManager taskManager = new GradleTaskManager();
    ProjectSystemId projectSystemId = GradleConstants.SYSTEM_ID;
    // The task id is created for the Gradle system as an execute-task type.
    ExternalSystemTaskId externalSystemTaskId = ExternalSystemTaskId.create(projectSystemId, ExternalSystemTaskType.EXECUTE_TASK, project);

    String basePath = project.getBasePath();

    // Settings are resolved for the project base path, which is also the directory the task runs
    // in.
    GradleExecutionSettings settings = ExternalSystemApiUtil.getExecutionSettings(project, basePath, projectSystemId);

    // A target of /work/app/build becomes the argument -Prebel.rebelXmlDirectory=/work/app/build,
    // and the script passed with --init-script receives it.
    GradleExecutionSettings withArguments = (GradleExecutionSettings) settings.withArguments(Arrays.asList(
        "--init-script", gradleInit.getPath(),
        // the rebel.xml target directory is passed as a project property
        "-Prebel.rebelXmlDirectory=" + targetFile.getAbsolutePath()
    ));

    GradleBuildListener listener = new GradleBuildListener();

    taskManager.executeTasks(externalSystemTaskId, Collections.singletonList(task), basePath, withArguments, "", listener);

    // The listener is read only after executeTasks returns, so it holds whatever output the run
    // produced up to then.
    return listener.getOutput();
  }
}

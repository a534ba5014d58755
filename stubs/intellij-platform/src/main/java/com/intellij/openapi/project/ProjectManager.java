// Compile-only stand-in for the IntelliJ platform class com.intellij.openapi.project.ProjectManager in its newer form
// (TOPIC on the application message bus) that replaces the openapi 7.0.3 one; the IDE provides the real one.
package com.intellij.openapi.project;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.util.messages.Topic;

public abstract class ProjectManager {

  public static final Topic<ProjectManagerListener> TOPIC =
      new Topic<ProjectManagerListener>("Project open and close events", ProjectManagerListener.class);

  public static ProjectManager getInstance() {
    return ApplicationManager.getApplication().getComponent(ProjectManager.class);
  }

  public abstract void addProjectManagerListener(ProjectManagerListener listener);

  public abstract void removeProjectManagerListener(ProjectManagerListener listener);

  public abstract void addProjectManagerListener(Project project, ProjectManagerListener listener);

  public abstract void removeProjectManagerListener(Project project, ProjectManagerListener listener);

  public abstract Project[] getOpenProjects();

  public abstract Project getDefaultProject();

  public abstract boolean closeProject(Project project);

  public abstract void reloadProject(Project project);
}

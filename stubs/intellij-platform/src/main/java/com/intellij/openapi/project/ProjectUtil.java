// Compile-only stand-in for the IntelliJ platform class com.intellij.openapi.project.ProjectUtil (newer than openapi 7.0.3); the IDE provides the real one.
package com.intellij.openapi.project;

import com.intellij.openapi.actionSystem.DataConstants;
import com.intellij.ide.DataManager;

import java.awt.Component;

import javax.swing.JComponent;

public final class ProjectUtil {

  private ProjectUtil() {
  }

  /** The project of the given component, else of the focused one, else the first open one. */
  public static Project guessCurrentProject(JComponent component) {
    Component source = component;
    Project project = (Project) (source != null
        ? DataManager.getInstance().getDataContext(source)
        : DataManager.getInstance().getDataContext()).getData(DataConstants.PROJECT);
    if (project == null) {
      Project[] open = ProjectManager.getInstance().getOpenProjects();
      project = open.length > 0 ? open[0] : ProjectManager.getInstance().getDefaultProject();
    }
    return project;
  }
}

package com.talnolio.javarebel.idea.plugin.guide;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.talnolio.javarebel.idea.plugin.guide.model.GuideModel;
import com.talnolio.javarebel.idea.plugin.guide.ui.SetupGuideProjectComponent;

import org.jetbrains.annotations.Nullable;

/**
 * The setup guide of one project: the "JRebel Setup Guide" tool window.
 */
public class SetupGuide {

  public static final String TOOL_WINDOW_ID = "JRebel Setup Guide";

  private final Project project;

  private SetupGuide(Project project) {
    this.project = project;
  }

  /**
   * The guide of the project, or null when there is none to show: the project is gone, or the
   * guide was completed or turned off in the configuration.
   */
  @Nullable
  public static SetupGuide forProject(@Nullable Project project) {
    if (project == null || project.isDisposed()) {
      return null;
    }
    if (GuideModel.getInstance().isGuideCompleted() || SetupGuideProjectComponent.disabledInConfiguration()) {
      return null;
    }
    return new SetupGuide(project);
  }

  public void show() {
    ToolWindow toolWindow = ToolWindowManager.getInstance(project).getToolWindow(TOOL_WINDOW_ID);
    if (toolWindow != null) {
      toolWindow.activate(null, false);
    }
  }
}

package com.talnolio.javarebel.idea.plugin.guide.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.talnolio.javarebel.idea.plugin.guide.SetupGuide;

/**
 * Opens the setup guide tool window of the project; registers the window first where the IDE did
 * not (the guide was not applicable when the project opened).
 */
public class OpenInstallGuideToolWindowAction extends AnAction implements DumbAware {

  @Override
  public void actionPerformed(AnActionEvent e) {
    showToolWindow(e.getProject());
  }

  public static void showToolWindow(Project project) {
    showToolWindow(project, null);
  }

  /** @param onShown run once the window is shown, may be null */
  public static void showToolWindow(Project project, Runnable onShown) {
    if (project == null || project.isDisposed()) {
      return;
    }
    ToolWindow toolWindow = ToolWindowManager.getInstance(project).getToolWindow(SetupGuide.TOOL_WINDOW_ID);
    if (toolWindow == null) {
      toolWindow = InstallGuideToolWindowFactory.registerManually(project);
    }
    toolWindow.activate(onShown, false);
  }

  /** Hides the guide in every open project. */
  public static void closeToolWindows() {
    for (Project project : ProjectManager.getInstance().getOpenProjects()) {
      ToolWindow toolWindow = ToolWindowManager.getInstance(project).getToolWindow(SetupGuide.TOOL_WINDOW_ID);
      if (toolWindow != null) {
        toolWindow.hide(null);
      }
    }
  }
}

package com.talnolio.javarebel.idea.plugin.toolwindow;

import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.content.impl.ContentImpl;
import com.talnolio.javarebel.idea.plugin.toolwindow.modulewindow.JRebelModulesWindow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The "JRebel" tool window: the project's modules with their JRebel and remote server settings.
 */
public class JRebelModulesWindowFactory implements ToolWindowFactory, DumbAware {

  public static final String TOOL_WINDOW_ID = "JRebel";

  @Override
  public void createToolWindowContent(@NotNull Project project, @NotNull ToolWindow toolWindow) {
    toolWindow.setAutoHide(false);
    toolWindow.getContentManager().addContent(new ContentImpl(new JRebelModulesWindow(project, toolWindow), "", false));
  }

  /** Shows the window; with no project given, in the project the IDE is working on. */
  public static void openJRebelModulesWindow(@Nullable Project project) {
    if (project == null) {
      project = ProjectUtil.guessCurrentProject(null);
    }
    ToolWindow toolWindow = ToolWindowManager.getInstance(project).getToolWindow(TOOL_WINDOW_ID);
    if (toolWindow != null) {
      toolWindow.activate(null, true);
    }
  }
}

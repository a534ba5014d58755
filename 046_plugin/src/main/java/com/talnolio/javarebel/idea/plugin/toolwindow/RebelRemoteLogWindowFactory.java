package com.talnolio.javarebel.idea.plugin.toolwindow;

import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.impl.ContentImpl;
import com.talnolio.javarebel.idea.plugin.remoting.console.RemoteConsolePanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Fills the console tool window with the remote servers log of its project; RemoteLogger prints to
 * that panel.
 */
public class RebelRemoteLogWindowFactory implements ToolWindowFactory, DumbAware {

  private static final Log log = Log.getInstance(RebelRemoteLogWindowFactory.class);

  @Override
  public void createToolWindowContent(@NotNull Project project, @NotNull ToolWindow toolWindow) {
    RemoteConsolePanel panel = new RemoteConsolePanel(project);
    Content content = new ContentImpl(panel, RemoteConsolePanel.DISPLAY_NAME, false);
    // The panel is released with its tab, which unregisters it from the logger.
    content.setDisposer(panel);
    toolWindow.getContentManager().addContent(content);
  }

  /**
   * Shows the tool window with the given id. With no project given, the guessed current project is
   * used.
   */
  public static void open(@Nullable Project project, @NotNull String toolWindowId) {
    if (project == null) {
      project = ProjectUtil.guessCurrentProject(null);
    }
    ToolWindowManager toolWindowManager = ToolWindowManager.getInstance(project);
    if (toolWindowManager == null) {
      log.error("Could not get ToolWindowManager");
      return;
    }
    ToolWindow toolWindow = toolWindowManager.getToolWindow(toolWindowId);
    if (toolWindow == null) {
      log.error("Cannot locate {} ToolWindow", toolWindowId);
      return;
    }
    toolWindow.activate(null, true);
  }
}

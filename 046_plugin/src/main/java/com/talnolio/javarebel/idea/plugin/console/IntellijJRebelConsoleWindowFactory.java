package com.talnolio.javarebel.idea.plugin.console;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.talnolio.javarebel.idea.plugin.toolwindow.RebelRemoteLogWindowFactory;

/**
 * The JRebel Console tool window.
 */
public class IntellijJRebelConsoleWindowFactory extends RebelRemoteLogWindowFactory {

  public static final String TOOL_WINDOW_ID = "JRebel Console";

  /**
   * Makes sure the console logger is registered, then shows the console of the project, taking
   * the focus when asked to.
   */
  public static void prepareAndOpenJRebelConsole(Project project, boolean focus) {
    IntellijJRebelConsoleLogger.getInstance();
    if (focus) {
      open(project, TOOL_WINDOW_ID);
      return;
    }
    ToolWindow toolWindow = ToolWindowManager.getInstance(project).getToolWindow(TOOL_WINDOW_ID);
    if (toolWindow != null) {
      toolWindow.show(null);
    }
  }
}

/*
 * Opens the IDE settings dialog for the event's project at the page named "JRebel".
 */
package com.talnolio.javarebel.idea.plugin.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.options.ShowSettingsUtil;

public class OpenSettingsAction extends AnAction {

  public static final String KEY = "ToolWindowOpenSettings";

  public void actionPerformed(AnActionEvent e) {
    ShowSettingsUtil.getInstance().showSettingsDialog(e.getProject(), "JRebel");
  }
}

/*
 * Opens the IDE settings dialog at the page named "JRebel" for the event's project, without any
 * update logic.
 */
package com.talnolio.javarebel.idea.plugin.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.options.ShowSettingsUtil;

public class OpenSettingsAction extends AnAction {
  @Override
  public void actionPerformed(AnActionEvent e) {
    ShowSettingsUtil.getInstance().showSettingsDialog(e.getProject(), "JRebel");
  }
}

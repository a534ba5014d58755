/*
 * Opens the remote servers settings page through the shared RemoteServersConfigurable instance. It
 * uses the event's project or, when there is no event, a project guessed by the IDE.
 */
package com.talnolio.javarebel.idea.plugin.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.talnolio.javarebel.idea.plugin.settings.RemoteServersConfigurable;

public class RemoteServersAction extends AnAction {

  @Override
  public void actionPerformed(AnActionEvent e) {
    open(e.getProject());
  }

  public static void open() {
    // For callers with no action event; the project comes from ProjectUtil's guess.
    open(ProjectUtil.guessCurrentProject(null));
  }

  public static void open(Project project) {
    ShowSettingsUtil.getInstance().showSettingsDialog(project, RemoteServersConfigurable.getInstance());
  }

}

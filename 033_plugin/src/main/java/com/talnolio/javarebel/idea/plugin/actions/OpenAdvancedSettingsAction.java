/*
 * Shows the IDE settings dialog on the advanced JRebel configurable, either for the event's
 * project or, through the no-argument open, for the project guessed as current.
 */
package com.talnolio.javarebel.idea.plugin.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.talnolio.javarebel.idea.plugin.settings.AdvancedConfigurable;

public class OpenAdvancedSettingsAction extends AnAction {
  @Override
  public void actionPerformed(AnActionEvent e) {
    open(e.getProject());
  }

  public static void open(){
    open(ProjectUtil.guessCurrentProject(null));
  }

  public static void open(Project project) {
    ShowSettingsUtil.getInstance().showSettingsDialog(project, AdvancedConfigurable.getInstance());
  }
}

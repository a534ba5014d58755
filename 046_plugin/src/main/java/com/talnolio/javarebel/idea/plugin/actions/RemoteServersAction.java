/*
 * Opens the IDE settings dialog on the RemoteServersConfigurable page; the action handler and both
 * static overloads all end in open(Project).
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
        // Used where no action event is at hand, so the project is guessed from the IDE's current
        // state.
        open(ProjectUtil.guessCurrentProject(null));
    }

    public static void open(Project project) {
        ShowSettingsUtil.getInstance().showSettingsDialog(project, RemoteServersConfigurable.class);
    }
}

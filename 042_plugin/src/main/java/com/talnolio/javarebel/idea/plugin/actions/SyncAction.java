/*
 * Menu action that starts synchronization for the current project by handing the project's
 * remoting component to SynchronizationService.
 */
package com.talnolio.javarebel.idea.plugin.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.talnolio.javarebel.idea.plugin.remoting.ProjectState;
import com.talnolio.javarebel.idea.plugin.remoting.RemotingComponent;
import com.talnolio.javarebel.idea.plugin.remoting.SynchronizationService;

public class SyncAction extends AnAction {
  @Override
  public void actionPerformed(AnActionEvent e) {
    final Project project = e.getProject();
    synchronize(project);
  }

  @Override
  public void update(AnActionEvent e) {
    Project project = e.getProject();
    final ProjectState state = ProjectState.getInstance(project);
    Presentation presentation = e.getPresentation();
    final Module module = DataKeys.MODULE.getData(e.getDataContext());
    presentation.setVisible(module != null);
    // Shown only when a module is in context, and enabled only once the project state reports it
    // is ready for remoting.
    presentation.setEnabled(state.isReadyToRemote());
  }

  public void synchronize(Project project) {
    // The component is looked up by the name remoting and cast, so it must be registered under
    // that name as a RemotingComponent.
    final RemotingComponent remoting = (RemotingComponent) project.getComponent("remoting");
    SynchronizationService.create(remoting);
  }
}

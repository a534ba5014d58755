/*
 * Action that, when invoked, launches a new GenerateRebelRemoteService for the event's project,
 * while update shows and enables it only when the data context holds a module.
 */
package com.talnolio.javarebel.idea.plugin.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.module.Module;
import com.talnolio.javarebel.idea.plugin.remoting.GenerateRebelRemoteService;

public class GenerateRebelRemoteAction extends AnAction {
  @Override
  public void actionPerformed(AnActionEvent e) {
    new GenerateRebelRemoteService().launch(e.getProject());
  }
  @Override
  public void update(AnActionEvent event){
    //Get required data keys
    Presentation presentation = event.getPresentation();
    //Visible and enabled only when a module is available
    final Module module = DataKeys.MODULE.getData(event.getDataContext());
    // Both flags follow one null check, so without a module the action is hidden, not just greyed
    // out.
    presentation.setVisible(module!=null);
    presentation.setEnabled(module!=null);
  }
}

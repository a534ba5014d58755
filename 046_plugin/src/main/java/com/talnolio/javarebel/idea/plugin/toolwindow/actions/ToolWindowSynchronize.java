/*
 * Toolbar action that sends the selected module's changes to the remote server through the shared
 * file event processor manager. It is enabled only while the module is not disposed and has remote
 * server support turned on.
 */
package com.talnolio.javarebel.idea.plugin.toolwindow.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.module.Module;
import com.talnolio.javarebel.idea.plugin.module.IntellijIdeModule;
import com.talnolio.javarebel.idea.plugin.remoting.IntellijFileEventProcessorManager;

import java.util.Collections;

public class ToolWindowSynchronize extends ToolWindowAction {
  @Override
  public boolean isEnabled(Module module,  AnActionEvent e) {
    if(module == null || module.isDisposed()) {
      return false;
    }
    return new IntellijIdeModule(module).isRemoteServerSupportEnabled();
  }

  public void perform(AnActionEvent anActionEvent, Module module) {
    IntellijFileEventProcessorManager.getInstance().syncChanges(Collections.singletonList(module));
  }

}

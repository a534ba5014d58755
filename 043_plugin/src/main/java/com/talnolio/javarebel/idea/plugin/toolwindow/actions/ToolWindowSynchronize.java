/*
 * Toolbar action that syncs changes for one module through the file event processor manager. It is
 * enabled only when the module is live and its JRebel facet has remote server support switched on.
 */
package com.talnolio.javarebel.idea.plugin.toolwindow.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.module.Module;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacet;
import com.talnolio.javarebel.idea.plugin.remoting.IntellijFileEventProcessorManager;

import java.util.Collections;

public class ToolWindowSynchronize extends ToolWindowAction {

  @Override
  public boolean isEnabled(Module module, AnActionEvent e) {
    if (module != null && !module.isDisposed()) {
      JRebelFacet facet = JRebelFacet.getInstance(module);
      return facet != null && facet.isRemoteServerSupportEnabled();
    }
    return false;
  }

  @Override
  public void perform(final AnActionEvent anActionEvent, final Module module) {
    IntellijFileEventProcessorManager.getInstance().syncChanges(Collections.singletonList(module));
  }

}

/*
 * Pushes pending changes of the module in the action's context through
 * IntellijFileEventProcessorManager as a one-element module list. update hides the action unless
 * rebel.xml is allowed, the module has a JRebel facet and remoting is enabled.
 */
package com.talnolio.javarebel.idea.plugin.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.module.Module;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacet;
import com.talnolio.javarebel.idea.plugin.remoting.IntellijFileEventProcessorManager;
import com.talnolio.javarebel.idea.plugin.remoting.utils.RemotingUtils;
import com.talnolio.javarebel.idea.plugin.xml.RebelXmlUtils;

import java.util.Collections;

/**
 * Synchronizes the changes of the selected module.
 */
public class SyncAction extends AnAction {

  public SyncAction() {
  }

  public void actionPerformed(AnActionEvent e) {
    synchronize((Module)DataKeys.MODULE.getData(e.getDataContext()));
  }

  public void update(AnActionEvent e) {
    Presentation p = e.getPresentation();
    Module module = (Module)DataKeys.MODULE.getData(e.getDataContext());
    // The action can be visible but disabled: visibility requires remoting enabled for the module,
    // while enabling also requires the facet's remote server support.
    if (module != null && RebelXmlUtils.isRebelXmlAllowed(module)) {
      JRebelFacet facet = JRebelFacet.getInstance(module);
      p.setVisible(facet != null && RemotingUtils.getInstance(module).isRemotingEnabled());
      p.setEnabled(facet != null && facet.isRemoteServerSupportEnabled());
    } else {
      p.setVisible(false);
    }
  }

  /**
   * Synchronizes the changes of the given module.
   */
  public void synchronize(Module module) {
    IntellijFileEventProcessorManager.getInstance().syncChanges(Collections.singletonList(module));
  }
}

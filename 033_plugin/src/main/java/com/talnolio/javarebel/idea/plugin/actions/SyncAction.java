/*
 * Starts synchronization for the module in the data context by passing its RemotingComponent to
 * SynchronizationService.create. update takes visibility from the module's JRebel facet, and takes
 * enablement from the facet's readiness and from the project-wide SyncResultManager.
 */
package com.talnolio.javarebel.idea.plugin.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.module.Module;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacet;
import com.talnolio.javarebel.idea.plugin.remoting.engine.RemotingComponent;
import com.talnolio.javarebel.idea.plugin.remoting.engine.SyncResultManager;
import com.talnolio.javarebel.idea.plugin.remoting.engine.SynchronizationService;
import com.talnolio.javarebel.idea.plugin.xml.RebelXmlUtils;

public class SyncAction extends AnAction{

  @Override
  public void actionPerformed(AnActionEvent e) {
    Module module = DataKeys.MODULE.getData(e.getDataContext());
    synchronize(module);
  }

  @Override
  public void update(AnActionEvent e) {
    Presentation presentation = e.getPresentation();
    Module module = DataKeys.MODULE.getData(e.getDataContext());
    if (module != null && RebelXmlUtils.isRebelXmlAllowed(module)){
      JRebelFacet facet = JRebelFacet.getInstance(module);
      SyncResultManager manager = SyncResultManager.getInstance(module.getProject());
      // The action is visible only when the module has a JRebel facet with remoting enabled.
      presentation.setVisible(facet != null && facet.getConfigurationProxy().isRemotingEnabled());
      // Disabled while the project's result manager is still waiting for results, so a new
      // synchronization cannot start during a pending one.
      presentation.setEnabled(facet != null && facet.isReadyToRemote() && !manager.isWaitingForResults());
    }else{
      // For no module, or a module where rebel.xml is not allowed, the action is only hidden and
      // its enabled state is left as it was.
      presentation.setVisible(false);
    }
  }

  public void synchronize(Module module){
    SynchronizationService.create((RemotingComponent)module.getComponent(RemotingComponent.class));
  }
}

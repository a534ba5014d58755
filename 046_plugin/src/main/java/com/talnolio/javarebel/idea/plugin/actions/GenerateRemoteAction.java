/*
 * Context-menu action that toggles remote server support for the selected module. update shows and
 * enables it only when rebel.xml is allowed for the module and JRebel is enabled for it. It labels
 * the item Enable or Disable from the module's current remote state. actionPerformed then either
 * deletes the remoting files, or makes sure a JRebel facet exists and initialises remoting.
 */
package com.talnolio.javarebel.idea.plugin.actions;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.module.Module;
import com.talnolio.javarebel.idea.plugin.module.IntellijIdeModule;
import com.talnolio.javarebel.idea.plugin.remoting.utils.RemotingUtils;
import com.talnolio.javarebel.idea.plugin.xml.RebelXmlUtils;

public class GenerateRemoteAction extends AnAction {

  @Override
  public void actionPerformed( final AnActionEvent e ) {
    final Module module = LangDataKeys.MODULE.getData( e.getDataContext() );
    toggleRemote(module);
  }

  private void toggleRemote(final Module module) {
    final IntellijIdeModule ideModule = new IntellijIdeModule(module);
    // remote was already enabled, then remove all remoting files
    if (ideModule.isRemoteServerSupportEnabled()) {
        final RemotingUtils remotingUtils = RemotingUtils.getInstance(module);
        remotingUtils.deleteRemoting();
    } else { // there was no remote, create remote folders and fill configs
        // The facet is ensured before initRemoting; createFacet returns the existing facet when
        // the module already has one.
        JRebelFacetAction.createFacet(module);
        final RemotingUtils remotingUtils = RemotingUtils.getInstance(module);
        remotingUtils.initRemoting();
    }
  }

  @Override
  public void update( final AnActionEvent e ) {
    final Presentation presentation = e.getPresentation();
    final Module module = LangDataKeys.MODULE.getData( e.getDataContext() );
    // No selected module, or one where rebel.xml is not allowed, leaves the action both hidden and
    // disabled.
    if (module != null && new RebelXmlUtils(module).isRebelXmlAllowed()) {
      boolean rebelEnabled = new IntellijIdeModule(module).isJRebelEnabled();
      // Visibility and enablement follow the same flag, so a module without JRebel enabled never
      // shows the item.
      presentation.setVisible(rebelEnabled);
      presentation.setEnabled(rebelEnabled);
      presentation.setText(getContextMenuText(module));
      presentation.setDescription(getContextMenuDescriptionText(module));
    } else {
      presentation.setVisible( false );
      presentation.setEnabled( false );
    }
  }

  @Override
  public ActionUpdateThread getActionUpdateThread() {
    // Presentation updates run on a background thread, not the event thread.
    return ActionUpdateThread.BGT;
  }

  /**
   * The text names the opposite of the current state: support already enabled gives Disable,
   * because running the action flips it.
   */
  private String getContextMenuDescriptionText(Module module) {
    if (new IntellijIdeModule(module).isRemoteServerSupportEnabled()) {
        return "Disable remote server support for module " + module.getName();
    } else {
        return "Enable remote server support for module " + module.getName();
    }
  }

  private String getContextMenuText(Module module) {
    if (new IntellijIdeModule(module).isRemoteServerSupportEnabled()) {
        return "Disable remote server support";
    } else {
        return "Enable remote server support";
    }
  }

}

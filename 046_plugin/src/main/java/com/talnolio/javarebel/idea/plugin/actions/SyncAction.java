/*
 * Adds a module-level action that pushes the selected module's changes to the JRebel remote server
 * through the shared file-event processor manager. The update method decides visibility and
 * enabled state separately, while actionPerformed hands the single module to synchronize.
 */
package com.talnolio.javarebel.idea.plugin.actions;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.module.Module;
import com.talnolio.javarebel.idea.plugin.module.IntellijIdeModule;
import com.talnolio.javarebel.idea.plugin.remoting.IntellijFileEventProcessorManager;
import com.talnolio.javarebel.idea.plugin.xml.RebelXmlUtils;

import java.util.Collections;


/**
 * Action for synchronizing changes with JRebel remote server.
 */

public class SyncAction extends AnAction {

  /**
   * The module comes from the event's data context and is passed to synchronize without a null
   * check.
   */
  public void actionPerformed(AnActionEvent e) {
    synchronize(LangDataKeys.MODULE.getData(e.getDataContext()));
  }

  /** {@inheritDoc} */
  public void update(AnActionEvent e) {
    final Presentation presentation = e.getPresentation();
    Module module = LangDataKeys.MODULE.getData(e.getDataContext());
    // The action is hidden and disabled unless a module is selected and rebel.xml is allowed for
    // it.
    if (module != null && new RebelXmlUtils(module).isRebelXmlAllowed()) {
      final IntellijIdeModule ideModule = new IntellijIdeModule(module);
      // Visibility follows the JRebel flag, while enabling follows remote-server support, so the
      // action can be shown but greyed out.
      presentation.setVisible(ideModule.isJRebelEnabled());
      presentation.setEnabled(ideModule.isRemoteServerSupportEnabled());
    } else {
      presentation.setVisible(false);
      presentation.setEnabled(false);
    }
  }

  @Override
  public ActionUpdateThread getActionUpdateThread() {
    // Returns BGT, which tells the platform to run update on a background thread rather than the
    // UI thread.
    return ActionUpdateThread.BGT;
  }

  public void synchronize(Module module) {
    // Wraps the module in a one-element list, because syncChanges takes a list of modules.
    IntellijFileEventProcessorManager.getInstance().syncChanges(Collections.singletonList(module));
  }
}

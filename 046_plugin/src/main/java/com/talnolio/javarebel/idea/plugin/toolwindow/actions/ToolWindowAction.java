/*
 * Base toolbar button that acts on the module selected in a ModuleTable set as its context
 * component. If there is no such table or no selection, it does nothing and stays disabled.
 * Otherwise subclasses decide enablement through isEnabled and do the work in perform.
 */
package com.talnolio.javarebel.idea.plugin.toolwindow.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.module.Module;
import com.intellij.ui.AnActionButton;
import com.talnolio.javarebel.idea.plugin.toolwindow.modulewindow.ModuleTable;

public abstract class ToolWindowAction extends AnActionButton implements ModuleFromJBTable {

  public final void actionPerformed(final AnActionEvent anActionEvent) {
    Module module = getModule();
    if (module != null) {
      perform(anActionEvent, module);
    }
  }

  /**
   * Returns null unless the context component is a ModuleTable, so the button can act only after
   * its context has been set.
   */
  public Module getModule() {
    Object component = getContextComponent();
    if(component instanceof ModuleTable) {
      return getModule((ModuleTable) component);
    }
    return null;
  }

  @Override
  public Module getModule(ModuleTable table) {
    if(table != null) {
      return table.getSelectedModule();
    }
    return null;
  }

  public abstract void perform(AnActionEvent anActionEvent, Module module);

  @Override
  public final void updateButton(AnActionEvent e) {
    super.updateButton(e);
    Module module = getModule();
    if(module != null) {
      e.getPresentation().setEnabled(isEnabled(module, e));
    } else {
      e.getPresentation().setEnabled(false);
    }
  }

  public boolean isEnabled(Module module, AnActionEvent e) {
    return true;
  }
}

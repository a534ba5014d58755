/*
 * Base for toolbar buttons that act on the module selected in the modules table. Clicking and
 * enabling both go through getSelectedModule, which reads the button's context component. If that
 * component is not the table, or no module row is selected, the button is disabled and a click
 * does nothing. Subclasses supply perform and isEnabled, which are only called with a selected
 * module.
 */
package com.talnolio.javarebel.idea.plugin.toolwindow.actions;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.module.Module;
import com.intellij.ui.AnActionButton;
import com.talnolio.javarebel.idea.plugin.toolwindow.modulewindow.JRebelModulesTable;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public abstract class JRebelModulesTableAction extends AnActionButton {

  @Override
  public final void actionPerformed(@NotNull AnActionEvent anActionEvent) {
    getSelectedModule().ifPresent(module -> perform(anActionEvent, module));
  }

  Optional<Module> getSelectedModule() {
    Object component = getContextComponent();
    if (component instanceof JRebelModulesTable) {
      return ((JRebelModulesTable) component).getSelectedModule();
    }
    return Optional.empty();
  }

  public abstract void perform(@NotNull AnActionEvent anActionEvent, @NotNull Module module);

  @Override
  public final void updateButton(@NotNull AnActionEvent actionEvent) {
    // The base update runs first, then the enabled flag is overridden from the current selection.
    super.updateButton(actionEvent);
    Optional<Module> module = getSelectedModule();
    if (module.isPresent()) {
      actionEvent.getPresentation().setEnabled(isEnabled(actionEvent, module.get()));
    } else {
      actionEvent.getPresentation().setEnabled(false);
    }
  }

  @Override
  public ActionUpdateThread getActionUpdateThread() {
    // Updates run on a background thread, so isEnabled implementations must not rely on
    // UI-thread-only state.
    return ActionUpdateThread.BGT;
  }

  abstract boolean isEnabled(@NotNull AnActionEvent actionEvent, @NotNull Module selected);
}

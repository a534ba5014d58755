package com.talnolio.javarebel.idea.plugin.toolwindow.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.module.Module;
import com.talnolio.javarebel.idea.plugin.module.IntellijIdeModule;
import com.talnolio.javarebel.idea.plugin.remoting.IntellijFileEventProcessorManager;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

/**
 * Toolbar button of the JRebel modules table: synchronizes the selected module with its remote
 * servers.
 */
public class JRebelModulesTableSynchronizeAction extends JRebelModulesTableAction {

  @Override
  public void perform(@NotNull AnActionEvent anActionEvent, @NotNull Module module) {
    IntellijFileEventProcessorManager.getInstance().syncChanges(Collections.singletonList(module));
  }

  @Override
  boolean isEnabled(@NotNull AnActionEvent actionEvent, @NotNull Module selected) {
    return !selected.isDisposed() && new IntellijIdeModule(selected).isRemoteServerSupportEnabled();
  }
}

/*
 * Run Dashboard toolbar action that launches the selected configurations through the executor that
 * getExecutor looks up under the id "JRebel Debug".
 */
package com.talnolio.javarebel.idea.plugin.runner.dashboard;

import com.intellij.execution.Executor;
import com.intellij.execution.ExecutorRegistry;
import com.intellij.execution.dashboard.actions.ExecutorAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.util.IconLoader;

import org.jetbrains.annotations.NotNull;

/**
 * "DEBUG WITH JREBEL" action in the "Run Dashboard"
 */
public class DashboardDebugAction extends ExecutorAction {

  DashboardDebugAction() {
    // Toolbar label, tooltip text and the 16x16 icon loaded from the plugin's resources.
    super("Debug with JRebel", "Debug selected configuration(s) with JRebel", IconLoader.getIcon("/icons/debug_16x16.png"));
  }

  @Override
  protected Executor getExecutor() {
    // The same id is used by ServerDebugAction, so both toolbars start the same debug executor.
    return ExecutorRegistry.getInstance().getExecutorById("JRebel Debug");
  }

  @Override
  protected void update(@NotNull AnActionEvent event, boolean hasLeafTypes) {
  
  }

}

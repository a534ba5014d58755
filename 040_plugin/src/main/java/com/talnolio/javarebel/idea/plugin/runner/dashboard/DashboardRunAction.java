/*
 * Run Dashboard toolbar action that launches the selected configurations through the executor that
 * getExecutor looks up under the id "JRebel Executor".
 */
package com.talnolio.javarebel.idea.plugin.runner.dashboard;

import com.intellij.execution.Executor;
import com.intellij.execution.ExecutorRegistry;
import com.intellij.execution.dashboard.actions.ExecutorAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.util.IconLoader;

import org.jetbrains.annotations.NotNull;

/**
 * "RUN WITH JREBEL" action in the "Run Dashboard"
 */
public class DashboardRunAction extends ExecutorAction {

  DashboardRunAction() {
    // The label and icon differ from DashboardDebugAction only in wording and image.
    super("Run with JRebel", "Run selected configuration(s) with JRebel", IconLoader.getIcon("/icons/run_16x16.png"));
  }

  @Override
  protected Executor getExecutor() {
    // The same id is used by ServerRunAction; the debug variant uses "JRebel Debug" instead.
    return ExecutorRegistry.getInstance().getExecutorById("JRebel Executor");
  }

  @Override
  protected void update(@NotNull AnActionEvent event, boolean hasLeafTypes) {
  
  }
}

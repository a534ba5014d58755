// Compile-only stand-in for the IntelliJ platform class com.intellij.execution.dashboard.actions.ExecutorAction
// (the Run Dashboard's run/debug actions, newer than openapi 7.0.3); the IDE provides the real one.
package com.intellij.execution.dashboard.actions;

import com.intellij.execution.Executor;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

import javax.swing.Icon;

public abstract class ExecutorAction extends AnAction {

  protected ExecutorAction(String text, String description, Icon icon) {
    super(text, description, icon);
  }

  /** The executor that runs the selected configurations. */
  protected abstract Executor getExecutor();

  /** Adjusts the presentation; hasRunningContent tells whether a selected configuration is running. */
  protected abstract void update(AnActionEvent e, boolean hasRunningContent);

  @Override
  public void update(AnActionEvent e) {
    update(e, false);
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
    throw new UnsupportedOperationException("Provided by the IDE");
  }
}

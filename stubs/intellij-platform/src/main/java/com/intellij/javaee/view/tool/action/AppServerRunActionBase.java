// Compile-only stand-in for the IntelliJ platform class com.intellij.javaee.view.tool.action.AppServerRunActionBase
// (the Servers tool window's start actions, newer than openapi 7.0.3); the IDE provides the real one.
package com.intellij.javaee.view.tool.action;

import com.intellij.execution.Executor;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

import javax.swing.Icon;

public abstract class AppServerRunActionBase extends AnAction {

  protected AppServerRunActionBase(String text, String description, Icon icon) {
    super(text, description, icon);
  }

  /** The executor that starts the selected server. */
  protected abstract Executor getExecutor();

  @Override
  public void update(AnActionEvent e) {
    e.getPresentation().setEnabled(e.getProject() != null);
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
    throw new UnsupportedOperationException("Provided by the IDE");
  }
}

// Compile-only stand-in for the IntelliJ platform class com.intellij.ui.AnActionButton (newer than openapi 7.0.3); the IDE provides the real one.
package com.intellij.ui;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

import javax.swing.Icon;
import javax.swing.JComponent;

public abstract class AnActionButton extends AnAction {

  private JComponent contextComponent;

  public AnActionButton() {
  }

  public AnActionButton(String text) {
    super(text);
  }

  public AnActionButton(String text, String description, Icon icon) {
    super(text, description, icon);
  }

  public void setContextComponent(JComponent contextComponent) {
    this.contextComponent = contextComponent;
  }

  public JComponent getContextComponent() {
    return contextComponent;
  }

  public ActionUpdateThread getActionUpdateThread() {
    return ActionUpdateThread.EDT;
  }

  @Override
  public final void update(AnActionEvent e) {
    updateButton(e);
  }

  /** Updates the button's presentation; enabled unless a subclass says otherwise. */
  public void updateButton(AnActionEvent e) {
    e.getPresentation().setEnabled(true);
  }
}

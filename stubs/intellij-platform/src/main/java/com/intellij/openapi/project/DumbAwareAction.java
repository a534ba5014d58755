// Compile-only stand-in for the IntelliJ platform class com.intellij.openapi.project.DumbAwareAction (newer than openapi 7.0.3); the IDE provides the real one.
package com.intellij.openapi.project;

import com.intellij.openapi.actionSystem.AnAction;

import javax.swing.Icon;

public abstract class DumbAwareAction extends AnAction implements DumbAware {

  protected DumbAwareAction() {
  }

  protected DumbAwareAction(String text) {
    super(text);
  }

  protected DumbAwareAction(String text, String description, Icon icon) {
    super(text, description, icon);
  }
}

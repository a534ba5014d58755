// Compile-only stand-in for the IntelliJ platform class com.intellij.execution.Executor (newer than openapi 7.0.3); the IDE provides the real one.
package com.intellij.execution;

import javax.swing.Icon;

public abstract class Executor {

  public abstract String getToolWindowId();

  public abstract Icon getToolWindowIcon();

  public abstract Icon getIcon();

  public abstract Icon getDisabledIcon();

  public abstract String getDescription();

  public abstract String getActionName();

  public abstract String getId();

  public abstract String getStartActionText();

  public abstract String getContextActionId();

  public abstract String getHelpId();
}

package com.talnolio.javarebel.idea.plugin.runner;

import com.intellij.execution.Executor;
import com.talnolio.javarebel.idea.plugin.JRebelIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * The "Run with JRebel" executor. JRebelRunner runs only under this id, and the run actions of the
 * dashboard, the servers view and the services view look it up by the same id.
 */
public class JRebelExecutor extends Executor {
  public static final String EXECUTOR_ID = "JRebel Executor";

  @Override
  public String getToolWindowId() {
    return getId();
  }

  @Override
  public Icon getToolWindowIcon() {
    return getIcon();
  }

  @NotNull
  @Override
  public Icon getIcon() {
    return JRebelIcons.JREBEL_RUN_ICON_16x16;
  }

  @Override
  public Icon getDisabledIcon() {
    return null;
  }

  @Override
  public String getDescription() {
    return "Run application with JRebel agent";
  }

  @NotNull
  @Override
  public String getActionName() {
    return "Run with JRebel";
  }

  @NotNull
  @Override
  public String getId() {
    return EXECUTOR_ID;
  }

  @NotNull
  @Override
  public String getStartActionText() {
    return "Run with JRebel";
  }

  @Override
  public String getContextActionId() {
    return getId() + " context-action-does-not-exist";
  }

  @Override
  public String getHelpId() {
    return null;
  }
}

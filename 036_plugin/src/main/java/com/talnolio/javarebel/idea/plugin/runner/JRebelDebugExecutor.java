/*
 * Defines the run executor that starts the application under the debugger with the agent attached.
 * Its tool window reuses the executor's id and icon. It provides no disabled icon and no help
 * topic.
 */
package com.talnolio.javarebel.idea.plugin.runner;

import com.intellij.execution.Executor;
import com.talnolio.javarebel.idea.plugin.JRebelIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class JRebelDebugExecutor extends Executor {
  public static final String EXECUTOR_ID = "JavaRebel Debug";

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
    return JRebelIcons.JREBEL_DEBUG_ICON_16x16;
  }

  @Override
  public Icon getDisabledIcon() {
    return null;
  }

  @Override
  public String getDescription() {
    return "Debug application with JRebel agent";
  }

  @NotNull
  @Override
  public String getActionName() {
    return "Debug with JRebel";
  }

  @NotNull
  @Override
  public String getId() {
    return EXECUTOR_ID;
  }

  @NotNull
  @Override
  public String getStartActionText() {
    return "Debug with JRebel";
  }

  @Override
  public String getContextActionId() {
    // Appends a fixed suffix to the executor id, so the context action id never equals getId().
    return getId() + " context-action-does-not-exist";
  }

  @Override
  public String getHelpId() {
    return null;
  }
}

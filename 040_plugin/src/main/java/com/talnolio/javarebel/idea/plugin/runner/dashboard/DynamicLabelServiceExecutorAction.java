/*
 * Dashboard executor action that resolves its executor from a stored id and, on each update, sets
 * its text to the fixed prefix followed by the full name of the agent currently selected in the
 * project's RebelAgentSelectionManager.
 */
package com.talnolio.javarebel.idea.plugin.runner.dashboard;

import com.intellij.execution.Executor;
import com.intellij.execution.ExecutorRegistry;
import com.intellij.execution.dashboard.actions.ExecutorAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.components.ServiceManager;
import com.talnolio.javarebel.idea.plugin.runner.RebelAgentSelectionManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;

public class DynamicLabelServiceExecutorAction extends ExecutorAction {

  private static final Log log = Log.getInstance(DynamicLabelServiceExecutorAction.class);

  /**
   * Stored because the presentation text is replaced on every update and cannot serve as the
   * prefix source.
   */
  private final String labelPrefix;

  private final String executorId;

  public DynamicLabelServiceExecutorAction(String labelPrefix, String description, Icon icon, String executorId) {
    super(labelPrefix, description, icon);
    this.labelPrefix = labelPrefix;
    this.executorId = executorId;
  }

  @Override
  protected Executor getExecutor() {
    // Resolved by id on each call, with nothing cached between calls.
    return ExecutorRegistry.getInstance().getExecutorById(executorId);
  }

  @Override
  protected void update(@NotNull AnActionEvent e, boolean isRunning) {
    // Without a project the selection service cannot be looked up, so the text is left unchanged.
    if (e.getProject() == null) {
      log.warn("Dynamic label action {} has no associated project", this);
      return;
    }

    RebelAgentSelectionManager selectionProvider = ServiceManager.getService(e.getProject(), RebelAgentSelectionManager.class);
    e.getPresentation().setText(labelPrefix + selectionProvider.getSelection().fullName);
  }

}

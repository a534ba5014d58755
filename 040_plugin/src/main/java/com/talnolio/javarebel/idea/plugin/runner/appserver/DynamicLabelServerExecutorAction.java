/*
 * App server run action whose executor is looked up by a stored id and whose label is rebuilt on
 * every update as the fixed prefix followed by the full name of the agent currently selected in
 * the project's RebelAgentSelectionManager.
 */
package com.talnolio.javarebel.idea.plugin.runner.appserver;

import com.intellij.execution.Executor;
import com.intellij.execution.ExecutorRegistry;
import com.intellij.javaee.view.tool.action.AppServerRunActionBase;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.components.ServiceManager;
import com.talnolio.javarebel.idea.plugin.runner.RebelAgentSelectionManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;

public class DynamicLabelServerExecutorAction extends AppServerRunActionBase {

  private static final Log log = Log.getInstance(DynamicLabelServerExecutorAction.class);

  /**
   * Kept separately because the presentation text is overwritten on each update, so the original
   * prefix could not be read back from it.
   */
  private final String labelPrefix;

  private final String executorId;

  public DynamicLabelServerExecutorAction(String labelPrefix, String description, Icon icon, String executorId) {
    super(labelPrefix, description, icon);
    this.labelPrefix = labelPrefix;
    this.executorId = executorId;
  }

  @Override
  protected Executor getExecutor() {
    // The lookup by id is repeated on every call instead of being cached.
    return ExecutorRegistry.getInstance().getExecutorById(executorId);
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    // The base update runs first so its own presentation logic still applies; only the text is
    // replaced afterwards.
    super.update(e);

    // Without a project the selection service cannot be reached, so the text set by the base
    // update is left in place.
    if (e.getProject() == null) {
      log.warn("Dynamic label action {} has no associated project", this);
      return;
    }

    final RebelAgentSelectionManager selectionProvider = ServiceManager.getService(e.getProject(), RebelAgentSelectionManager.class);

    e.getPresentation().setText(labelPrefix + selectionProvider.getSelection().fullName);
  }

}

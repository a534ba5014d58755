/*
 * Stores the agent selection for one project; the static helpers find the project's registered
 * implementation through ServiceManager and forward reads and writes to it, so callers need only a
 * Project.
 */
package com.talnolio.javarebel.idea.plugin.runner;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.talnolio.javarebel.idea.plugin.runner.selection.AgentSelection;

import org.jetbrains.annotations.NotNull;

public interface RebelAgentSelectionManager {
  AgentSelection getSelection();
  
  void setSelection(AgentSelection agent);
  
  /**
   * Each call looks the service up again, so both helpers reach the same per-project instance.
   */
  static RebelAgentSelectionManager getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, RebelAgentSelectionManager.class);
  }

  static AgentSelection getSelection(@NotNull Project project) {
    return RebelAgentSelectionManager.getInstance(project).getSelection();
  }

  static void setSelection(@NotNull Project project, AgentSelection selection) {
    RebelAgentSelectionManager.getInstance(project).setSelection(selection);
  }  
}

/*
 * Factory for dashboard run actions whose label follows the selected agent, returned as plain
 * AnAction so callers never depend on the concrete action class. The annotation marks the class as
 * needed until the given tested IDE version.
 */
package com.talnolio.javarebel.idea.plugin.runner.dashboard;

import com.intellij.openapi.actionSystem.AnAction;
import com.talnolio.javarebel.idea.plugin.deprecation.NeededUntil;
import com.talnolio.javarebel.idea.plugin.deprecation.TestedIntelliJVersions;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@NeededUntil(version = TestedIntelliJVersions.IJ_2017_2, comment = "2017.3 introduces dashboard ExecutorAction")
public class DashboardRunners {

  /**
   * The tooltip may be null and is passed through as the action description.
   */
  public static AnAction serviceExecutorAction(@NotNull String titlePrefix, @Nullable String tooltip, @NotNull Icon icon,
      @NotNull String executorId) {
    return new DynamicLabelServiceExecutorAction(titlePrefix, tooltip, icon, executorId);
  }

}

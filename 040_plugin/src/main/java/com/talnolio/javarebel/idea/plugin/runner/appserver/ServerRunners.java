/*
 * Factory that returns an app server action with a label built from the selected agent, exposed
 * only as a plain AnAction; the tooltip is passed on as the description.
 */
package com.talnolio.javarebel.idea.plugin.runner.appserver;

import com.intellij.openapi.actionSystem.AnAction;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ServerRunners {

  public static AnAction serverExecutorAction(@NotNull String titlePrefix, @Nullable String tooltip, @NotNull Icon icon,
      @NotNull String executorId) {
    return new DynamicLabelServerExecutorAction(titlePrefix, tooltip, icon, executorId);
  }

}

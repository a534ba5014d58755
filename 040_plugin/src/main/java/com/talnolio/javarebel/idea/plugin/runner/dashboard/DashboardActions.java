/*
 * Adds the JRebel run and debug actions to the Run Dashboard content toolbar.
 */
package com.talnolio.javarebel.idea.plugin.runner.dashboard;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.DefaultActionGroup;

/**
 * Dashboard items for the Run Dashboard
 */
public class DashboardActions {

  public static void init() {
    // If no action is registered under this id, the lookup yields null, the cast passes it
    // through, and the first add throws.
    DefaultActionGroup dashboardToolbar = (DefaultActionGroup) ActionManager.getInstance().getAction("RunDashboardContentToolbar");
    dashboardToolbar.add(new DashboardRunAction());
    dashboardToolbar.add(new DashboardDebugAction());
  }

}

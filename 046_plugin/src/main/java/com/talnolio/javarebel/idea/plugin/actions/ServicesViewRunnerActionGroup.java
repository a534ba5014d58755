/*
 * Adds a JRebel Run and Debug action group to the run dashboard's content toolbar. One shared
 * instance lazily builds its two executor actions on the first getChildren call. When a project
 * opens, ProjectOpenedListener waits until indexing is done and checks that the toolbar id names
 * an action group. It then adds the shared instance if it is not already there; stop removes it
 * again.
 */
package com.talnolio.javarebel.idea.plugin.actions;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.ProjectActivity;
import com.talnolio.javarebel.idea.plugin.runner.dashboard.DashboardRunners;
import com.talnolio.javarebel.idea.plugin.ui.RebelImage;

import java.util.stream.Stream;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.logger.Log;

public class ServicesViewRunnerActionGroup extends ActionGroup {

  /**
   * The same object is added by the listener and removed by stop, and the duplicate check compares
   * by identity, so both rely on this single instance.
   */
  private static final ServicesViewRunnerActionGroup instance = new ServicesViewRunnerActionGroup();
  private AnAction @Nullable [] children;

  @Override
  public AnAction @NotNull [] getChildren(@Nullable AnActionEvent anActionEvent) {
    // The two child actions are built on first request and the same array is returned afterwards.
    if (children == null) {
      children = new AnAction[] {
        DashboardRunners.serviceExecutorAction("Run with ", null,
                                               RebelImage.RUN_16X16.getIcon(), "JRebel Executor"),
        DashboardRunners.serviceExecutorAction("Debug with ", null,
                                               RebelImage.DEBUG_16X16.getIcon(), "JRebel Debug")};
    }
    return children;
  }

  @Override
  public ActionUpdateThread getActionUpdateThread() {
    return ActionUpdateThread.BGT;
  }

  public static void stop() {
    // stop casts the looked-up action to DefaultActionGroup without the group check the listener
    // makes.
    final DefaultActionGroup dashboardContentActions =
      (DefaultActionGroup) ActionManager.getInstance().getAction("RunDashboardContentToolbar");
    dashboardContentActions.remove(instance);
  }

  public static class ProjectOpenedListener implements ProjectActivity {

    private final static Log log = Log.getInstance(ProjectOpenedListener.class);
    private static final String DASHBOARD_GROUP = "RunDashboardContentToolbar";

    @Nullable
    @Override
    public Object execute(Project project, Continuation<? super Unit> continuation) {
      // runWhenSmart defers the work until indexing finishes; execute itself returns Unit at once
      // without waiting.
      DumbService.getInstance(project).runWhenSmart(() -> runIfGroupPresent(() -> {
        DefaultActionGroup dashboardContentActions =
          (DefaultActionGroup) ActionManager.getInstance().getAction(DASHBOARD_GROUP);
        // The toolbar group comes from the application-wide ActionManager and this runs for every
        // opened project, so the identity check stops a second project from adding the instance
        // again.
        if (Stream.of(dashboardContentActions.getChildActionsOrStubs()).noneMatch(a -> a == instance)) {
          dashboardContentActions.add(instance);
          log.debug("Added ServicesViewRunnerActionGroup");
        }
      }, "RunDashboard", DASHBOARD_GROUP));
      return Unit.INSTANCE;
    }

    private void runIfGroupPresent(Runnable run, String component, String group) {
      try {
        // A missing toolbar id or a non-group action means nothing is added, and only a debug line
        // is logged.
        if (ActionManager.getInstance().isGroup(group)) {
          run.run();
          log.debug("Successfully initialized {}", component);
        }
        else {
          log.debug("Could not init {} - {} is not a group", component, group);
        }
      }
      catch (Exception e) {
        log.error("Failed to init {}", component, e);
      }
    }
  }
}

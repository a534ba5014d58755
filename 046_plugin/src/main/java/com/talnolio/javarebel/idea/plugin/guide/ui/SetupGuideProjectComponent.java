/*
 * Per-project component that decides, after the project opens, whether to pop up the setup guide
 * tool window automatically. If the guide is completed or hidden by configuration, it only reports
 * that state to the messenger. Otherwise it opens the window after a ten-second delay on the
 * shared scheduler. scheduledToShow covers that delay, so isGuideShownOrScheduled answers true
 * before the window exists.
 */
package com.talnolio.javarebel.idea.plugin.guide.ui;

import com.intellij.ide.startup.StartupManagerEx;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.javarebel.idea.plugin.guide.SetupGuidePilot;
import com.talnolio.javarebel.idea.plugin.guide.actions.OpenInstallGuideToolWindowAction;
import com.talnolio.javarebel.idea.plugin.guide.metrics.SetupGuideMessenger;
import com.talnolio.javarebel.idea.plugin.guide.model.GuideModel;

import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;
import org.zeroturnaround.jrebel.ide.common.utils.SwingUtils;

public class SetupGuideProjectComponent implements ProjectComponent, DumbAware {

  private static final Log log = Log.getInstance(SetupGuideProjectComponent.class);

  private static final int DELAY_IN_SECONDS = 10;

  private final Project project;

  /**
   * Volatile because it is set during startup, cleared from the showToolWindow callback, and read
   * by isGuideShownOrScheduled, possibly on different threads.
   */
  private volatile boolean scheduledToShow = false;

  public SetupGuideProjectComponent(Project project) {
    this.project = project;
  }

  @Override
  public void projectOpened() {
    // Outside the pilot nothing is registered, so the guide never opens automatically for this
    // project.
    if (!SetupGuidePilot.isInPilot()) {
      return;
    }
    StartupManagerEx startupManager = StartupManagerEx.getInstanceEx(project);
    // Deferred to a post-startup activity so the decision runs once the project has finished
    // opening.
    startupManager.registerPostStartupActivity(this::scheduleShowingIfNecessary);
  }

  @Override
  public void projectClosed() {
  }

  @Override
  public void initComponent() {
  }

  @Override
  public void disposeComponent() {
  }

  @NotNull
  @Override
  public String getComponentName() {
    return "SetupGuideProjectComponent";
  }

  final void scheduleShowingIfNecessary() {
    if (GuideModel.getInstance().isGuideCompleted()) {
      GuideModel.getInstance().getMessenger().setGuideState(SetupGuideMessenger.OverallState.NOT_APPLICABLE);
    } else if (!disabledInConfiguration()) {
      // Set before scheduling, so isGuideShownOrScheduled returns true for the whole ten-second
      // wait.
      scheduledToShow = true;
      // The scheduler thread only waits; the window is opened through
      // SwingUtils.safeSwingOperation. The callback handed to showToolWindow clears
      // scheduledToShow.
      SharedScheduler.getExecutor().schedule(() -> SwingUtils.safeSwingOperation(() -> OpenInstallGuideToolWindowAction.showToolWindow(project, () -> scheduledToShow = false)), DELAY_IN_SECONDS, TimeUnit.SECONDS);
    } else {
      GuideModel.getInstance().getMessenger().guideDisabled();
    }
  }

  public static boolean disabledInConfiguration() {
    // Defaults to false, so the guide is shown unless the key is explicitly set to true.
    return RebelConf.getBooleanOrDefault("rebel.setup-guide.hide", false);
  }

  public boolean isGuideShownOrScheduled() {
    // Returns null while no tool window with this id is registered.
    ToolWindow toolWindow = ToolWindowManager.getInstance(project).getToolWindow("JRebel Setup Guide");
    if (toolWindow != null) {
      // A failing visibility check is logged rather than thrown, and the method falls back to
      // scheduledToShow.
      try {
        return toolWindow.isVisible();
      } catch (Exception e) {
        log.error("Failed to check ToolWindow visibility", e);
      }
    }
    return scheduledToShow;
  }
}

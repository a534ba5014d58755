/*
 * Models the setup guide's startup-configuration step. The step can be unlocked only once the
 * ACTIVATE step is done, and it then waits for a STARTED_CALLBACK notification through
 * NotificationServer. The step finishes either when that notification arrives or when the user
 * marks it complete. Both paths mark the step done in the shared GuideModel and report a different
 * messenger event. onDone then detaches the listener and returns a task that unlocks RELOAD.
 */
package com.talnolio.javarebel.idea.plugin.guide.model;

import com.talnolio.javarebel.idea.plugin.guide.metrics.SetupGuideMessenger;
import com.talnolio.javarebel.idea.plugin.guide.ui.GuideUIConstants;
import com.talnolio.javarebel.idea.plugin.guide.ui.StepCompleteNotificationListener;
import com.talnolio.javarebel.idea.plugin.ui.RebelImage;

import java.util.Map;

import javax.swing.Icon;

import org.zeroturnaround.javarebel.IDENotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationServer;

class StartupConfigurationModelStep extends GuideModelStep {

  private final StepCompleteNotificationListener listener;

  private final SetupGuideMessenger messenger;

  StartupConfigurationModelStep(SetupGuideMessenger messenger) {
    super(
      GuideModel.Step.STARTUP_CONFIGURATION,
      "Startup configuration",
      "configuration.startup",
      GuideUIConstants.STARTUP_INSTRUCTIONS, "https://vendor.example/software/jrebel/quickstart/intellij/?run=ide#!/server-configuration",
      true
    );

    this.messenger = messenger;
    // Built once in the constructor because the same instance must be passed to both addListener
    // and removeListener.
    this.listener = new StepCompleteNotificationListener(
        IDENotifications.IDENotificationType.STARTED_CALLBACK,
        GuideModel.Step.STARTUP_CONFIGURATION,
        messenger::startupConfDetected
    );
  }

  @Override
  void setupListeners(StepUpdateListener stepUpdateListener) {
    // A step that is already DONE registers nothing, so no listener is left waiting for a
    // notification it no longer needs.
    if (this.getState() == GuideModel.StepState.DONE) {
      return;
    }

    NotificationServer.addListener(listener);
  }

  @Override
  StepCompletionTask onDone() {
    NotificationServer.removeListener(listener);

    return StepCompletionTask.stepsToUnlock(GuideModel.Step.RELOAD);
  }

  @Override
  public Icon getIcon() {
    return RebelImage.GUIDE_ROCKET.getIcon();
  }

  @Override
  boolean canBeUnlocked(Map<GuideModel.Step, GuideModelStep> modelStepMap) {
    // Expects the map to contain ACTIVATE; a missing entry would throw NullPointerException here.
    return modelStepMap.get(GuideModel.Step.ACTIVATE).getState() == GuideModel.StepState.DONE;
  }

  @Override
  public void markCompleted() {
    GuideModel.getInstance().markDone(getStep());
    // Reports startupConfMarkedComplete instead of startupConfDetected, so manual completion and
    // detected completion are reported separately.
    messenger.startupConfMarkedComplete();
  }
}

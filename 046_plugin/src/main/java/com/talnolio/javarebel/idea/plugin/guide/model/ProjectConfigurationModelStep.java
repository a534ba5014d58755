/*
 * Tracks the project configuration step, which opens once activation is DONE. It can be completed
 * either by the user marking it or by a configured-callback notification. Its notification
 * listener is registered only while the step is not DONE and is removed in onDone, which also asks
 * to unlock RELOAD.
 */
package com.talnolio.javarebel.idea.plugin.guide.model;

import com.talnolio.javarebel.idea.plugin.guide.metrics.SetupGuideMessenger;
import com.talnolio.javarebel.idea.plugin.guide.model.GuideModel.Step;
import com.talnolio.javarebel.idea.plugin.guide.ui.StepCompleteNotificationListener;

import java.util.Map;

import org.zeroturnaround.javarebel.IDENotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationServer;

import static com.talnolio.javarebel.idea.plugin.guide.model.GuideModel.Step.ACTIVATE;
import static com.talnolio.javarebel.idea.plugin.guide.model.GuideModel.Step.PROJECT_CONFIGURATION;
import static com.talnolio.javarebel.idea.plugin.guide.model.GuideModel.Step.RELOAD;
import static com.talnolio.javarebel.idea.plugin.guide.model.GuideModel.StepState.DONE;

class ProjectConfigurationModelStep extends GuideModelStep {

  private final StepCompleteNotificationListener listener;
  private final SetupGuideMessenger messenger;

  ProjectConfigurationModelStep(SetupGuideMessenger messenger) {
    super(
      PROJECT_CONFIGURATION,
      "Project configuration",
      "configuration.project",
      "<div>1. Open <b>View > Tool Windows > JRebel</b>.<br/>" +
      "2. Enable JRebel for your projects.<br/>" +
      "3. Redeploy your application.<br/></div>",
      "https://vendor.example/software/jrebel/quickstart/intellij/?run=ide#!/project-configuration",
      true);
    this.messenger = messenger;
    // The callback tells the messenger a configuration was detected. The listener is kept in a
    // field so the same object can be removed in onDone.
    listener = new StepCompleteNotificationListener(IDENotifications.IDENotificationType.CONFIGURED_CALLBACK, PROJECT_CONFIGURATION, messenger::projectConfDetected);
  }

  @Override
  void setupListeners(StepUpdateListener stepUpdateListener) {
    // A step restored as DONE skips registration, since nothing is left to detect.
    if (getState() == DONE) {
      return;
    }
    NotificationServer.addListener(listener);
  }

  @Override
  StepCompletionTask onDone() {
    NotificationServer.removeListener(listener);
    // RELOAD is unlocked only once STARTUP_CONFIGURATION is also DONE, per its canBeUnlocked.
    return StepCompletionTask.stepsToUnlock(RELOAD);
  }

  @Override
  boolean canBeUnlocked(Map<Step, GuideModelStep> modelStepMap) {
    return modelStepMap.get(ACTIVATE).getState() == DONE;
  }

  @Override
  public void markCompleted() {
    // The model is updated first, so the cascade and saving finish before the messenger records
    // the manual completion.
    GuideModel.getInstance().markDone(getStep());
    messenger.projectConfMarkedComplete();
  }
}

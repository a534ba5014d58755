/*
 * Turns license status reports into transitions of the activation step, the first step of the
 * guide. The callback registered in setupListeners compares each new status with the step's
 * current state and reports DONE or ERROR back to the model through the listener it was given. The
 * model then calls onDone, which asks to unlock the two configuration steps.
 */
package com.talnolio.javarebel.idea.plugin.guide.model;

import com.talnolio.javarebel.idea.plugin.guide.metrics.SetupGuideMessenger;
import com.talnolio.javarebel.idea.plugin.guide.model.GuideModel.Step;
import com.talnolio.javarebel.idea.plugin.guide.model.GuideModel.StepState;
import com.talnolio.javarebel.idea.plugin.guide.ui.GuideUIConstants;

import java.util.Map;

import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;

import static com.talnolio.javarebel.idea.plugin.guide.model.GuideModel.Step.ACTIVATE;
import static com.talnolio.javarebel.idea.plugin.guide.model.GuideModel.Step.PROJECT_CONFIGURATION;
import static com.talnolio.javarebel.idea.plugin.guide.model.GuideModel.Step.STARTUP_CONFIGURATION;
import static com.talnolio.javarebel.idea.plugin.guide.model.GuideModel.StepState.DONE;
import static com.talnolio.javarebel.idea.plugin.guide.model.GuideModel.StepState.ERROR;

/**
 * Encapsulates the logic of activation step in the guide.
 */
class ActivationModelStep extends GuideModelStep {

  private static final Log log = Log.getInstance(ActivationModelStep.class);
  private final SetupGuideMessenger messenger;

  ActivationModelStep(SetupGuideMessenger messenger) {
    // No more-info link and no manual completion, so this step is finished only by a valid license
    // status.
    super(ACTIVATE, "Activate JRebel", "activate", GuideUIConstants.ACTIVATION_INSTRUCTIONS, null, false);
    this.messenger = messenger;
  }

  @Override
  void setupListeners(StepUpdateListener stepUpdateListener) {
    // The state is read inside the callback rather than captured at registration, so each status
    // is compared with transitions made since.
    Watcher.listenForRealLicenseStatus((LicensingStatus status) -> {
      StepState currentState = getState();
      log.info("New licensing status {}", status);
      if (currentState == DONE) {
        if (status.hasError()) {
          stepUpdateListener.updateStep(getStep(), ERROR);
          messenger.activationLost();
        }
      } else {
        // Covers LOCKED, AVAILABLE and ERROR alike. A license that turns valid again after an
        // error moves the step back to DONE and re-runs onDone, whose unlocks only affect steps
        // still LOCKED.
        if (status.isValid()) {
          stepUpdateListener.updateStep(getStep(), DONE);
          messenger.activationCompleted();
        }
      }
    });
  }

  @Override
  StepCompletionTask onDone() {
    return StepCompletionTask.stepsToUnlock(PROJECT_CONFIGURATION, STARTUP_CONFIGURATION);
  }

  @Override
  boolean canBeUnlocked(Map<Step, GuideModelStep> modelStepMap) {
    // Always unlockable, so GuideModel's constructor can move this step out of LOCKED with no
    // precondition.
    return true;
  }

  @Override
  public String getErrorText() {
    return "Valid JRebel license not found.";
  }
}

package com.talnolio.javarebel.idea.plugin.guide.model;

import static com.talnolio.javarebel.idea.plugin.guide.model.GuideModel.Step.ACTIVATE;
import static com.talnolio.javarebel.idea.plugin.guide.model.GuideModel.Step.INTELLIJ_AUTOCOMPILE;
import static com.talnolio.javarebel.idea.plugin.guide.model.GuideModel.StepState.DONE;

import com.talnolio.javarebel.idea.plugin.guide.model.GuideModel.Step;
import com.talnolio.javarebel.idea.plugin.guide.ui.GuideUIConstants;

import java.util.Map;

/**
 * The step that offers automatic save and compilation; the user enables it or skips it from the
 * step's panel, and either completes the step.
 */
class AutoCompileModelStep extends GuideModelStep {

  AutoCompileModelStep() {
    super(INTELLIJ_AUTOCOMPILE, "Enable automatic compilation", "intellij-autocompile", GuideUIConstants.AUTOCOMPILE_INSTRUCTIONS,
        GuideUIConstants.AUTOCOMPILE_CONFIGURATION_INTELLIJ_LINK, false);
  }

  @Override
  void setupListeners(StepUpdateListener stepUpdateListener) {
    // Only the step's own buttons complete it.
  }

  @Override
  StepCompletionTask onDone() {
    return StepCompletionTask.stepsToUnlock();
  }

  @Override
  boolean canBeUnlocked(Map<Step, GuideModelStep> modelStepMap) {
    return modelStepMap.get(ACTIVATE).getState() == DONE;
  }
}

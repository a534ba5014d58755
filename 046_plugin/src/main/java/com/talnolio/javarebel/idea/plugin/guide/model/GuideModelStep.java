/*
 * Base for one guide step: fixed display data and a preferences key set at construction, plus a
 * mutable state starting at LOCKED that GuideModel reads and writes. Subclasses supply the hooks
 * GuideModel calls: setupListeners once after the state is restored, onDone each time the step is
 * set DONE, and canBeUnlocked while the step is LOCKED.
 */
package com.talnolio.javarebel.idea.plugin.guide.model;

import com.talnolio.javarebel.idea.plugin.guide.model.GuideModel.Step;
import com.talnolio.javarebel.idea.plugin.guide.model.GuideModel.StepState;

import java.util.Map;

import javax.swing.Icon;

import org.jetbrains.annotations.Nullable;

public abstract class GuideModelStep {

  private final Step step;
  private final String uiName;
  private final String instructions;
  private final String moreInfoLink;
  private final boolean canMarkAsComplete;
  private final String prefsName;
  private StepState state = StepState.LOCKED;

  GuideModelStep(Step step,
                 String uiName,
                 String prefsSuffix,
                 String instructions,
                 String moreInfoLink,
                 boolean canMarkAsComplete
  ) {
    this.step = step;
    this.uiName = uiName;
    this.instructions = instructions;
    this.canMarkAsComplete = canMarkAsComplete;
    this.moreInfoLink = moreInfoLink;
    // For example, suffix activate gives ide.setup.guide.step.activate, the key GuideModel saves
    // this step's state under.
    prefsName = "ide.setup.guide.step." + prefsSuffix;
  }

  /**
   * The listener passed in is GuideModel.updateAndNotify, so reported states go through the full
   * cascade and are saved.
   */
  abstract void setupListeners(StepUpdateListener stepUpdateListener);

  abstract StepCompletionTask onDone();

  abstract boolean canBeUnlocked(Map<Step, GuideModelStep> modelStepMap);

  /**
   * Delegates to the shared model, which ignores clicks on LOCKED steps.
   */
  public void clickedOn() {
    GuideModel.getInstance().clickedOn(step);
  }

  public void markCompleted() {
    throw new IllegalStateException("not implemented");
  }

  @Nullable
  public String getErrorText() {
    return null;
  }

  public void setState(StepState state) {
    this.state = state;
  }

  public StepState getState() {
    return state;
  }

  public Step getStep() {
    return step;
  }

  public String getUiName() {
    return uiName;
  }

  public String getInstructions() {
    return instructions;
  }

  public String getMoreInfoLink() {
    return moreInfoLink;
  }

  public boolean isCanMarkAsComplete() {
    return canMarkAsComplete;
  }

  public String getPrefsName() {
    return prefsName;
  }

  public Icon getIcon() {
    return null;
  }

  interface StepUpdateListener {

    void updateStep(Step step, StepState state);
  }
}

/*
 * Holds what a step's onDone asks to happen next: which steps to unlock and which to complete.
 * Each factory fills one list and leaves the other empty.
 */
package com.talnolio.javarebel.idea.plugin.guide.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

class StepCompletionTask {

  private final List<GuideModel.Step> stepsToUnlock;

  private final List<GuideModel.Step> stepsToComplete;

  private StepCompletionTask(List<GuideModel.Step> stepsToUnlock, List<GuideModel.Step> stepsToComplete) {
    this.stepsToUnlock = stepsToUnlock;
    this.stepsToComplete = stepsToComplete;
  }

  static StepCompletionTask stepsToComplete(GuideModel.Step... stepsToComplete) {
    // The list is fixed-size and backed by the varargs array. A call with no arguments gives an
    // empty list, so the task changes nothing.
    return new StepCompletionTask(Collections.emptyList(), Arrays.asList(stepsToComplete));
  }

  static StepCompletionTask stepsToUnlock(GuideModel.Step... stepsToUnlock) {
    return new StepCompletionTask(Arrays.asList(stepsToUnlock), Collections.emptyList());
  }

  List<GuideModel.Step> getStepsToUnlock() {
    return stepsToUnlock;
  }

  List<GuideModel.Step> getStepsToComplete() {
    return stepsToComplete;
  }
}

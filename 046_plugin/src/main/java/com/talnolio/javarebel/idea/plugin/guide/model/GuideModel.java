/*
 * Holds the state of each guide step, applies state changes with their cascades, saves the states
 * to preferences and tells UI listeners when anything changes. Changes enter through
 * updateAndNotify, either from a step's own listener or from markDone. updateStateImpl sets the
 * state and, for DONE, follows the step's onDone result by completing and unlocking other steps
 * recursively. Afterwards every state is saved, a step is opened if none is, and listeners learn
 * whether the whole guide has just become done.
 */
package com.talnolio.javarebel.idea.plugin.guide.model;

import com.talnolio.javarebel.idea.plugin.guide.metrics.SetupGuideMessenger;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.preferences.PreferencesSnapshot;
import org.zeroturnaround.javarebel.preferences.PreferencesTransaction;
import org.zeroturnaround.jrebel.client.metrics.MixPanelMetricsUtil;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

import static com.talnolio.javarebel.idea.plugin.guide.model.GuideModel.Step.ACTIVATE;
import static com.talnolio.javarebel.idea.plugin.guide.model.GuideModel.Step.INTELLIJ_AUTOCOMPILE;
import static com.talnolio.javarebel.idea.plugin.guide.model.GuideModel.Step.PROJECT_CONFIGURATION;
import static com.talnolio.javarebel.idea.plugin.guide.model.GuideModel.Step.RELOAD;
import static com.talnolio.javarebel.idea.plugin.guide.model.GuideModel.Step.STARTUP_CONFIGURATION;
import static com.talnolio.javarebel.idea.plugin.guide.model.GuideModel.StepState.AVAILABLE;
import static com.talnolio.javarebel.idea.plugin.guide.model.GuideModel.StepState.DONE;
import static com.talnolio.javarebel.idea.plugin.guide.model.GuideModel.StepState.ERROR;
import static com.talnolio.javarebel.idea.plugin.guide.model.GuideModel.StepState.LOCKED;

/**
 * Model of the guide state and changes in it.
 * <p>
 * This model handles the logic of opening/closing the steps, detecting errors, handling success
 * from listeners, cascading completion to other steps and so on.
 */
public class GuideModel {

  /**
   * The steps of the wizard.
   */
  public enum Step {
    /**
     * Declaration order matters: ensureOneIsOpen and the completion checks walk values() in this
     * order, so ACTIVATE is opened before later steps.
     */
    ACTIVATE,
    PROJECT_CONFIGURATION,
    STARTUP_CONFIGURATION,
    INTELLIJ_AUTOCOMPILE,
    RELOAD
  }

  public enum StepState {

    LOCKED("locked"),
    AVAILABLE("available"),
    DONE("done"),
    ERROR("error");

    public final String prefsName;

    StepState(String prefsName) {
      this.prefsName = prefsName;
    }

    /**
     * Any string matching no state, including null, falls back to LOCKED, so a missing or unknown
     * saved value starts the step locked.
     */
    public static StepState findByPrefName (String prefsName) {
      for (StepState step : values()) {
        if (step.prefsName.equals(prefsName)){
          return step;
        }
      }
      return LOCKED;
    }
  }

  public interface Listener {
    void dataUpdated(boolean requestSuccessPanel);
  }

  /**
   * Copy-on-write, so notifyListeners iterates a snapshot and a listener may add or remove
   * listeners while being notified.
   */
  private final List<Listener> listeners = new CopyOnWriteArrayList<>();
  /**
   * Built once in enum order and unmodifiable; every Step has an entry, which getStepState relies
   * on.
   */
  private final Map<Step, GuideModelStep> modelSteps;
  private final SetupGuideMessenger messenger = new SetupGuideMessenger();
  private Step openedStep;

  /**
   * Order matters: states are restored first, then ACTIVATE is unlocked only if it was restored as
   * LOCKED, then a step is opened. These changes are not saved until the next updateAndNotify.
   */
  private GuideModel() {
    modelSteps = createModelStepMap();
    initStepStates();
    unlockStep(ACTIVATE);
    ensureOneIsOpen();
  }

  private Map<Step, GuideModelStep> createModelStepMap() {
    Map<Step, GuideModelStep> modelSteps = new LinkedHashMap<>();
    modelSteps.put(ACTIVATE, new ActivationModelStep(messenger));
    modelSteps.put(PROJECT_CONFIGURATION, new ProjectConfigurationModelStep(messenger));
    modelSteps.put(STARTUP_CONFIGURATION, new StartupConfigurationModelStep(messenger));
    modelSteps.put(INTELLIJ_AUTOCOMPILE, new AutoCompileModelStep());
    modelSteps.put(RELOAD, new ReloadModelStep(messenger));
    return Collections.unmodifiableMap(modelSteps);
  }

  // One guide model is shared by all open projects.
  private static GuideModel instance;

  public static GuideModel getInstance() {
    if (instance == null) {
      synchronized (GuideModel.class) {
        if (instance == null) {
          instance = new GuideModel();
        }
      }
    }
    return instance;
  }

  public Map<Step, GuideModelStep> getGuideModelSteps() {
    return modelSteps;
  }

  public SetupGuideMessenger getMessenger() {
    return messenger;
  }

  public StepState getStepState(Step step) {
    return modelSteps.get(step).getState();
  }

  /**
   * @return true if the activation is not yet complete
   */
  public boolean isAfterInstallation() {
    StepState stepState = getStepState(ACTIVATE);
    return stepState == LOCKED || stepState == AVAILABLE;
  }

  public boolean isOpened(Step step) {
    return openedStep == step;
  }

  private boolean isAllStepsDone() {
    for (Step s : Step.values()) {
      StepState state = getStepState(s);
      if (state != DONE) {
        return false;
      }
    }
    return true;
  }

  /**
   * Unlike isAllStepsDone, ERROR also counts as finished here.
   */
  public boolean isGuideCompleted() {
    for (Step s : Step.values()) {
      StepState state = getStepState(s);
      if (state != DONE && state != ERROR) {
        return false;
      }
    }
    return true;
  }

  public void addListener(Listener listener) {
    listeners.add(listener);
  }

  public void removeListener(Listener listener) {
    listeners.remove(listener);
  }

  /**
   * Shows the general instructions panel with all steps.
   */
  public void returnToInstructions() {
    openedStep = null;
    notifyListeners(false);
  }

  /**
   * Open/Close the given step, depending on what is its current state.
   * Does nothing if the state is LOCKED.
   *
   * @param step step to click on
   */
  void clickedOn(Step step) {
    StepState currentState = getStepState(step);
    if (currentState == LOCKED) {
      return;
    }
    // Clicking the open step closes it; clicking any other unlocked step opens it instead.
    if (isOpened(step)) {
      openedStep = null;
    } else {
      openedStep = step;
    }
    notifyListeners(false);
  }

  public void markDone(Step step) {
    updateAndNotify(step, DONE);
  }

  /**
   * allFinishedBefore is captured before the change, so the success panel is requested only on the
   * transition to all DONE. For example, marking RELOAD done when it is the last step not DONE
   * gives true, while a later update that leaves every step DONE gives false.
   */
  final void updateAndNotify(Step step, StepState stepState) {
    boolean allFinishedBefore = isAllStepsDone();
    updateStateImpl(step, stepState);
    saveStatesToPrefs();
    ensureOneIsOpen();
    boolean requestSuccessPanel = !allFinishedBefore && isAllStepsDone();
    notifyListeners(requestSuccessPanel);
  }

  private void updateStateImpl(Step step, StepState stepState) {
    // onDone runs every time a step is set to DONE, even if it was already DONE.
    modelSteps.get(step).setState(stepState);
    if (stepState == DONE) {
      StepCompletionTask stepCompletionTask = modelSteps.get(step).onDone();
      // Example: RELOAD done completes PROJECT_CONFIGURATION and STARTUP_CONFIGURATION.
      // PROJECT_CONFIGURATION's onDone then asks to unlock RELOAD, which unlockStep ignores
      // because RELOAD is no longer LOCKED.
      for (Step s : stepCompletionTask.getStepsToComplete()) {
        updateStateImpl(s, DONE);
      }
      for (Step s : stepCompletionTask.getStepsToUnlock()) {
        unlockStep(s);
      }
      // A finished step's panel is closed so ensureOneIsOpen can move on to the next AVAILABLE or
      // ERROR step.
      if (isOpened(step)) {
        openedStep = null;
      }
    }
  }

  private void unlockStep(Step s) {
    // Only LOCKED steps whose own precondition holds move to AVAILABLE; RELOAD, for instance,
    // stays LOCKED until both configuration steps are DONE.
    if (getStepState(s) == LOCKED && modelSteps.get(s).canBeUnlocked(modelSteps)) {
      updateStateImpl(s, AVAILABLE);
    }
  }

  /**
   * Leaves an already open step alone. Otherwise it opens the first step in enum order that is
   * AVAILABLE or in ERROR, or none if all are LOCKED or DONE.
   */
  private void ensureOneIsOpen() {
    if (openedStep == null) {
      for (Step step : Step.values()) {
        StepState state = getStepState(step);
        if (state == AVAILABLE || state == ERROR) {
          openedStep = step;
          return;
        }
      }
    }
  }

  private void notifyListeners(boolean requestSuccessPanel) {
    for (Listener l : listeners) {
      l.dataUpdated(requestSuccessPanel);
    }
  }

  /**
   * Writes every step's state in one transaction, e.g. key ide.setup.guide.step.activate with
   * value done.
   */
  private void saveStatesToPrefs() {
    PreferencesTransaction transaction = new PreferencesTransaction();
    for (GuideModelStep guideModelStep : modelSteps.values()) {
      String stateName = guideModelStep.getState().prefsName;
      String stepKey = guideModelStep.getPrefsName();
      transaction.put(stepKey, stateName);
    }
    PreferencesWrapper.getInstance().getPrefs().run(transaction);
  }

  private void initStepStates() {
    PreferencesSnapshot snapshot = PreferencesWrapper.getInstance().getPrefs().snapshot();
    // If any reload has already been recorded, every step starts DONE and the saved values are
    // ignored.
    boolean hasAnyReloads = !MixPanelMetricsUtil.doesNotHaveAnyReloads();
    for (GuideModelStep stepModel : modelSteps.values()) {
      stepModel.setState(hasAnyReloads ? StepState.DONE : StepState.findByPrefName(snapshot.get(stepModel.getPrefsName())));
    }
    // Registered after all states are set because some steps skip registration when already DONE;
    // each listener feeds updateAndNotify.
    for (GuideModelStep stepModel : modelSteps.values()) {
      stepModel.setupListeners((step, state) -> updateAndNotify(step, state));
    }
  }
}

/*
 * Records setup guide progress in the shared JRebel preferences and sends guide events as metrics
 * reports. The public callbacks update one-shot flags and per-step source keys, then queue a send.
 * Most sends happen only while openCount is positive, and callers maintain it through
 * incrementOpenCount and decrementOpenCount. Each send runs on the shared scheduler and, when it
 * runs, reads the current GuideModel step states and stored sources into a GuideState for
 * SetupGuideMessageBuilder. The overall guide state is stored separately under
 * "ide.setup-guide.state", following the override rules in OverallState.
 */
package com.talnolio.javarebel.idea.plugin.guide.metrics;

import com.talnolio.javarebel.idea.plugin.guide.metrics.SetupGuideMessageBuilder.Action;
import com.talnolio.javarebel.idea.plugin.guide.metrics.SetupGuideMessageBuilder.Source;
import com.talnolio.javarebel.idea.plugin.guide.metrics.SetupGuideMessageBuilder.State;
import com.talnolio.javarebel.idea.plugin.guide.model.GuideModel;
import com.talnolio.javarebel.idea.plugin.guide.ui.SetupGuideProjectComponent;

import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesSnapshot;
import org.zeroturnaround.javarebel.preferences.PreferencesTransaction;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.IdeMetricsInstance;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;

public class SetupGuideMessenger {

  private static final Log log = Log.getInstance(SetupGuideMessenger.class);

  /**
   * The two source keys hold Source.name(), such as "USER_MARKED", and not metricName, because the
   * getters parse them back with Source.valueOf.
   */
  private static final String STEP_PROJECT_CONF_SOURCE_PREF = "ide.guide.step-project-conf-source";
  private static final String STEP_STARTUP_CONF_SOURCE_PREF = "ide.guide.step-startup-conf-source";
  /**
   * Set once activation completes, so getActivationState can tell a lost license apart from never
   * activating.
   */
  private static final String STEP_ACTIVATION_DETECTED_PREF = "ide.guide.step-activation-detected";
  /**
   * These three flags are only ever set to true here, so each related event is sent at most once
   * per preferences store.
   */
  private static final String GUIDE_FIRST_SHOWN_PREF = "ide.guide.first-shown";
  private static final String GUIDE_FIRST_CLOSED_PREF = "ide.guide.first-closed";
  private static final String GUIDE_DISABLED_PREF = "ide.guide.disabled";

  /**
   * Number of guide views currently open. It is atomic because the open/close callbacks and
   * scheduler tasks may run on different threads.
   */
  private final AtomicInteger openCount = new AtomicInteger(0);

  /**
   * The "&&" binds tighter than "||". With nothing stored, or an unrecognised string, any state is
   * written, including NOT_APPLICABLE. A stored SHOWN or CLOSED is replaced by anything except
   * NOT_APPLICABLE. A stored DISABLED_FROM_UI or NOT_APPLICABLE also stays unchanged.
   */
  public void setGuideState(OverallState overallState) {
    final Preferences prefs = getPrefs();
    final OverallState currentState = OverallState.from(prefs.get("ide.setup-guide.state"));

    // a COMPLETED state is never overridden
    if (currentState == null || currentState.isOverrideable() && !overallState.requiresNull()) {
      prefs.put("ide.setup-guide.state", overallState.metricsName);
      log.debug("Set the overall state to {}", overallState);
    }
  }

  public void incrementOpenCount() {
    openCount.incrementAndGet();
  }

  /**
   * Sends FIRST_SHOWN only once, while a guide is open and the license is valid. If any condition
   * fails, the flag stays false, so a later call, for example from activationCompleted, can still
   * send it.
   */
  public void guideOpened() {
    final Preferences prefs = getPrefs();
    final boolean hasNotSentFirstShown = !prefs.getBoolean(GUIDE_FIRST_SHOWN_PREF, false);
    final boolean hasValidLicense = Watcher.hasValidLicense();
    if (openCount.get() > 0 && hasNotSentFirstShown && hasValidLicense) {
      // The flag is stored before the send is queued, so a second call made before the task runs
      // does not send FIRST_SHOWN again.
      prefs.putBoolean(GUIDE_FIRST_SHOWN_PREF, true);
      sendEventIfOpened(SetupGuideMessageBuilder.Action.FIRST_SHOWN);
    } else {
      log.debug("Not sending first shown (open:{}, hasNotSent:{}, hasValidLicense:{})", openCount.get(), hasNotSentFirstShown, hasValidLicense);
    }
  }

  private void sendEventIfOpened(SetupGuideMessageBuilder.Action action) {
    if (openCount.get() > 0) {
      sendEventUnconditionally(action);
    } else {
      log.debug("Not sending event for action {} as no guides are open", action);
    }
  }

  /**
   * Ignores openCount. The state is gathered on the executor thread when the task runs, not at
   * call time, so step changes made in between appear in the report.
   */
  private void sendEventUnconditionally(final SetupGuideMessageBuilder.Action action) {
    SharedScheduler.getExecutor().execute(() -> {
      final SetupGuideMessageBuilder.GuideState guideState = getGuideState();
      log.debug("Will try to send event for action {} with state {}", action, guideState);
      IdeMetricsInstance.getInstance().sendMessage(new SetupGuideMessageBuilder(action, guideState));
    });
  }

  /**
   * The flag is stored before the open check. If no guide is open at that point, FIRST_CLOSED is
   * not sent, and later calls will not try again.
   */
  public void guideClosed() {
    final Preferences prefs = getPrefs();
    if (!prefs.getBoolean(GUIDE_FIRST_CLOSED_PREF, false)) {
      prefs.putBoolean(GUIDE_FIRST_CLOSED_PREF, true);
      sendEventIfOpened(SetupGuideMessageBuilder.Action.FIRST_CLOSED);
    }
  }

  /**
   * Requires a valid license but no open guide, because it sends unconditionally. Without a valid
   * license the flag stays unset, so a later call can still report.
   */
  public void guideDisabled() {
    final Preferences prefs = getPrefs();
    if (!prefs.getBoolean(GUIDE_DISABLED_PREF, false) && Watcher.hasValidLicense()) {
      prefs.putBoolean(GUIDE_DISABLED_PREF, true);
      sendEventUnconditionally(Action.DISABLED);
    }
  }

  /** The guide is turned off by the setting rebel.setup-guide.hide. */
  public boolean isDisabledInConfiguration() {
    return SetupGuideProjectComponent.disabledInConfiguration();
  }

  /** The user chose not to see the guide again. */
  public boolean isDisabledFromUi() {
    return OverallState.DISABLED_FROM_UI == OverallState.from(getPrefs().get("ide.setup-guide.state"));
  }

  public void guideDisabledUi() {
    sendEventIfOpened(Action.DISABLED_FROM_UI);
  }

  public void guideAutocompileEnable() {
    sendEventIfOpened(Action.AUTOCOMPILE_ENABLED);
  }

  public void guideAutocompileSkipped() {
    sendEventIfOpened(Action.AUTOCOMPILE_SKIPPED);
  }

  public void decrementOpenCount() {
    openCount.decrementAndGet();
  }

  /**
   * Calls guideOpened first so FIRST_SHOWN, which needs a valid license, gets another chance now
   * that activation succeeded. The detected flag is then stored before the event is queued.
   */
  public void activationCompleted() {
    guideOpened();
    getPrefs().putBoolean(STEP_ACTIVATION_DETECTED_PREF, true);
    sendEventIfOpened(SetupGuideMessageBuilder.Action.ACTIVATION_COMPLETED);
  }

  /**
   * FIRST_SHOWN is attempted before REOPENED, so on a first menu open both events may be queued,
   * in that order.
   */
  public void guideOpenedFromMenu() {
    guideOpened();
    sendEventIfOpened(Action.REOPENED);
  }

  public void activationLost() {
    sendEventIfOpened(Action.ACTIVATION_LOST);
  }

  public void projectConfMarkedComplete() {
    setProjectConfSource(Source.USER_MARKED);
    sendEventIfOpened(Action.PROJECT_CONF_MARKED_COMPLETE);
  }

  public void startupConfMarkedComplete() {
    setStartupConfSource(Source.USER_MARKED);
    sendEventIfOpened(Action.STARTUP_CONF_MARKED_COMPLETE);
  }

  /**
   * Writes RELOAD only for source keys that do not exist yet, so a USER_MARKED or DETECTED source
   * recorded earlier is kept. Both writes are checked against one snapshot and applied together in
   * a single transaction.
   */
  public void reloadDetected() {
    final Preferences prefs = getPrefs();
    final PreferencesTransaction tx = new PreferencesTransaction();
    final PreferencesSnapshot snapshot = prefs.snapshot();
    if (!snapshot.containsKey(STEP_PROJECT_CONF_SOURCE_PREF)) {
      tx.put(STEP_PROJECT_CONF_SOURCE_PREF, Source.RELOAD.name());
    }
    if (!snapshot.containsKey(STEP_STARTUP_CONF_SOURCE_PREF)) {
      tx.put(STEP_STARTUP_CONF_SOURCE_PREF, Source.RELOAD.name());
    }
    prefs.run(tx);
    sendEventIfOpened(Action.RELOAD_DETECTED);
  }

  public void projectConfDetected() {
    setProjectConfSource(Source.DETECTED);
    sendEventIfOpened(Action.PROJECT_CONF_DETECTED);
  }

  public void startupConfDetected() {
    setStartupConfSource(Source.DETECTED);
    sendEventIfOpened(Action.STARTUP_CONF_DETECTED);
  }

  /**
   * Runs on the scheduler thread inside each send task, reading GuideModel and the preferences at
   * that moment.
   */
  private SetupGuideMessageBuilder.GuideState getGuideState() {
    return new SetupGuideMessageBuilder.GuideState.Builder()
        .activationState(getActivationState())
        .projectConfState(getProjectConfState())
        .projectConfSource(getProjectConfSource())
        .startupConfState(getStartupConfState())
        .startupConfSource(getStartupConfSource())
        .reloadState(getReloadState())
        .build();
  }

  /**
   * The stored source counts only while the step is DONE, otherwise INCOMPLETE is returned and no
   * source key is sent. A missing key falls back to "INCOMPLETE", which parses to INCOMPLETE.
   */
  private Source getStartupConfSource() {
    final GuideModel.StepState state = GuideModel.getInstance().getStepState(GuideModel.Step.STARTUP_CONFIGURATION);
    if (state == GuideModel.StepState.DONE) {
      return Source.valueOf(getPrefs().get(STEP_STARTUP_CONF_SOURCE_PREF, Source.INCOMPLETE.name()));
    }
    return Source.INCOMPLETE;
  }

  private Source getProjectConfSource() {
    final GuideModel.StepState state = GuideModel.getInstance().getStepState(GuideModel.Step.PROJECT_CONFIGURATION);
    if (state == GuideModel.StepState.DONE) {
      return Source.valueOf(getPrefs().get(STEP_PROJECT_CONF_SOURCE_PREF, Source.INCOMPLETE.name()));
    }
    return Source.INCOMPLETE;
  }

  /**
   * DONE maps to COMPLETE and AVAILABLE to INCOMPLETE. Every other GuideModel state maps to
   * LOCKED, and the two conf-state methods below follow the same pattern.
   */
  private SetupGuideMessageBuilder.State.Reload getReloadState() {
    final GuideModel.StepState state = GuideModel.getInstance().getStepState(GuideModel.Step.RELOAD);
    if (state == GuideModel.StepState.DONE) {
      return State.Reload.COMPLETE;
    } else if (state == GuideModel.StepState.AVAILABLE) {
      return State.Reload.INCOMPLETE;
    } else {
      return State.Reload.LOCKED;
    }
  }

  private SetupGuideMessageBuilder.State.StartupConf getStartupConfState() {
    final GuideModel.StepState state = GuideModel.getInstance().getStepState(GuideModel.Step.STARTUP_CONFIGURATION);
    if (state == GuideModel.StepState.DONE) {
      return State.StartupConf.COMPLETE;
    } else if (state == GuideModel.StepState.AVAILABLE) {
      return State.StartupConf.INCOMPLETE;
    } else {
      return State.StartupConf.LOCKED;
    }
  }

  private SetupGuideMessageBuilder.State.ProjectConf getProjectConfState() {
    final GuideModel.StepState state = GuideModel.getInstance().getStepState(GuideModel.Step.PROJECT_CONFIGURATION);
    if (state == GuideModel.StepState.DONE) {
      return State.ProjectConf.COMPLETE;
    } else if (state == GuideModel.StepState.AVAILABLE) {
      return State.ProjectConf.INCOMPLETE;
    } else {
      return State.ProjectConf.LOCKED;
    }
  }

  /**
   * DONE gives COMPLETE. Otherwise the detected flag decides: once activation has been recorded, a
   * step that is no longer done reports LICENSE_LOST rather than INCOMPLETE.
   */
  private SetupGuideMessageBuilder.State.Activation getActivationState() {
    final GuideModel.StepState state = GuideModel.getInstance().getStepState(GuideModel.Step.ACTIVATE);
    if (state == GuideModel.StepState.DONE) {
      return State.Activation.COMPLETE;
    } else if (getPrefs().getBoolean(STEP_ACTIVATION_DETECTED_PREF, false)) {
      return State.Activation.LICENSE_LOST;
    }
    return State.Activation.INCOMPLETE;
  }

  private void setProjectConfSource(Source source) {
    getPrefs().put(STEP_PROJECT_CONF_SOURCE_PREF, source.name());
  }

  private void setStartupConfSource(Source source) {
    getPrefs().put(STEP_STARTUP_CONF_SOURCE_PREF, source.name());
  }

  private Preferences getPrefs() {
    return PreferencesWrapper.getInstance().getPrefs();
  }

  /**
   * Stored in preferences as metricsName and read back through from().
   */
  public enum OverallState {
    NOT_APPLICABLE("not-applicable"),
    SHOWN("shown"),
    COMPLETED("completed"),
    CLOSED("closed"),
    DISABLED_FROM_UI("disabled-from-ui");

    final String metricsName;

    OverallState(String metricsName) {
      this.metricsName = metricsName;
    }

    @Nullable
    private static OverallState from(@Nullable String prefsString) {
      for (OverallState state : values()) {
        if (state.metricsName.equals(prefsString)) {
          return state;
        }
      }
      return null;
    }

    /**
     * Only SHOWN and CLOSED may be replaced once stored.
     */
    private boolean isOverrideable() {
      return this == SHOWN || this == CLOSED;
    }

    /**
     * NOT_APPLICABLE is written only when no state is stored yet.
     */
    private boolean requiresNull() {
      return this == NOT_APPLICABLE;
    }
  }
}

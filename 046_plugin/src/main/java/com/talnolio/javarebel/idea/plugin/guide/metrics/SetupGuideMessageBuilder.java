/*
 * Builds the single IdeSetupGuide metrics report for one guide action, together with a snapshot of
 * every guide step. The enums map each action, step state and completion source to the string
 * written into the report. GuideState holds one value per step and is assembled through its
 * Builder. build() reads those values and the configuration flag at the moment it runs. Source
 * values without a name are left out of the report.
 */
package com.talnolio.javarebel.idea.plugin.guide.metrics;

import com.talnolio.javarebel.idea.plugin.guide.ui.SetupGuideProjectComponent;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.model.builder.MessageBuilder;

/**
 * Both fields are final, so every build call produces the same keys and values, except
 * "guide-disabled", which is read from configuration each time.
 */
class SetupGuideMessageBuilder implements MessageBuilder {

  /**
   * Each constant's metricName becomes the value of the "action" key in the report.
   */
  public static enum Action {
    FIRST_SHOWN("guide-first-shown"),
    FIRST_CLOSED("guide-first-closed"),
    REOPENED("guide-reopened"),
    ACTIVATION_COMPLETED("activation-completed"),
    ACTIVATION_LOST("activation-lost"),
    PROJECT_CONF_MARKED_COMPLETE("project-conf-marked-complete"),
    PROJECT_CONF_DETECTED("project-conf-detected"),
    STARTUP_CONF_MARKED_COMPLETE("startup-conf-marked-complete"),
    STARTUP_CONF_DETECTED("startup-conf-detected"),
    RELOAD_DETECTED("reload-detected"),
    DISABLED("guide-disabled"),
    DISABLED_FROM_UI("guide-disabled-from-ui"),
    AUTOCOMPILE_ENABLED("autocompile-enabled"),
    AUTOCOMPILE_SKIPPED("autocompile-skipped");

    private final String metricName;

    Action(String metricName) {
      this.metricName = metricName;
    }
  }

  /**
   * INCOMPLETE uses the no-argument constructor, so it gets send=false and a null metricName, and
   * build() never adds it to the report. The other three constants set send=true.
   */
  enum Source {
    INCOMPLETE,
    USER_MARKED("user-marked"),
    DETECTED("detected"),
    RELOAD("reload");

    final String metricName;
    private final boolean send;

    Source() {
      this(false, null);
    }

    Source(String metricName) {
      this(true, metricName);
    }

    Source(boolean send, String metricName) {
      this.send = send;
      this.metricName = metricName;
    }
  }

  private final Action action;
  /**
   * Must be non-null, because build() reads a field from each of its six values.
   */
  private final GuideState guideState;

  SetupGuideMessageBuilder(Action action, GuideState guideState) {
    this.action = action;
    this.guideState = guideState;
  }

  @Override
  public ReportMessage build(Licensing.SDKLicenseInfo sdkLicenseInfo, UserMetadata userMetadata, JRebelMetadata jRebelMetadata) {
    final ReportMessage message = new ReportMessage(MessageType.IdeSetupGuide, sdkLicenseInfo);
    // Each step contributes its state's metricName under a fixed key. For example, a finished
    // reload step gives "step-reload"="complete".
    message.add("action", action.metricName)
        .add("step-activation", guideState.activationState.metricName)
        .add("step-project-conf", guideState.projectConfState.metricName)
        .add("step-startup-conf", guideState.startupConfState.metricName)
        .add("step-reload", guideState.reloadState.metricName);

    // Source keys are added only when send is true, so INCOMPLETE never writes a null value. For
    // example, a projectConfSource of DETECTED adds "step-project-conf-source"="detected".
    if (guideState.projectConfSource.send) {
      message.add("step-project-conf-source", guideState.projectConfSource.metricName);
    }
    if (guideState.startupConfSource.send) {
      message.add("step-startup-conf-source", guideState.startupConfSource.metricName);
    }
    // Checked at build time rather than stored in GuideState, so the value reflects the
    // configuration when the report is assembled.
    if (SetupGuideProjectComponent.disabledInConfiguration()) {
      message.add("guide-disabled", "true");
    }

    return message;
  }

  static class GuideState {

    final State.Activation activationState;
    final State.StartupConf startupConfState;
    final Source startupConfSource;
    final State.ProjectConf projectConfState;
    final Source projectConfSource;
    final State.Reload reloadState;

    /**
     * Private, so instances come only from Builder. Callers must set all six values before
     * Builder.build(), because SetupGuideMessageBuilder.build reads every field and would fail on
     * a null.
     */
    private GuideState(@NotNull State.Activation activationState, @NotNull State.StartupConf startupConfState,
                       @NotNull Source startupConfSource, @NotNull State.ProjectConf projectConfState,
                       @NotNull Source projectConfSource, @NotNull State.Reload reloadState) {
      this.activationState = activationState;
      this.startupConfState = startupConfState;
      this.startupConfSource = startupConfSource;
      this.projectConfState = projectConfState;
      this.projectConfSource = projectConfSource;
      this.reloadState = reloadState;
    }

    @Override
    public String toString() {
      return "GuideState{" +
          "activationState=" + activationState +
          ", startupConfState=" + startupConfState +
          ", startupConfSource=" + startupConfSource +
          ", projectConfState=" + projectConfState +
          ", projectConfSource=" + projectConfSource +
          ", reloadState=" + reloadState +
          '}';
    }

    /**
     * Mutable, and fields left unset stay null. Each setter returns the same Builder so calls can
     * be chained.
     */
    public static class Builder {
      private State.Activation activationState;
      private State.StartupConf startupConfState;
      private Source startupConfSource;
      private State.ProjectConf projectConfState;
      private Source projectConfSource;
      private State.Reload reloadState;


      Builder activationState(State.Activation activationState) {
        this.activationState = activationState;
        return this;
      }

      Builder startupConfState(State.StartupConf startupConfState) {
        this.startupConfState = startupConfState;
        return this;
      }

      Builder startupConfSource(Source startupConfSource) {
        this.startupConfSource = startupConfSource;
        return this;
      }

      Builder projectConfState(State.ProjectConf projectConfState) {
        this.projectConfState = projectConfState;
        return this;
      }

      Builder projectConfSource(Source projectConfSource) {
        this.projectConfSource = projectConfSource;
        return this;
      }

      Builder reloadState(State.Reload reloadState) {
        this.reloadState = reloadState;
        return this;
      }


      /**
       * Passes the current field values straight through without checks. Later setter calls on
       * this Builder do not affect a GuideState that has already been built.
       */
      public GuideState build() {
        return new GuideState(activationState, startupConfState, startupConfSource, projectConfState, projectConfSource, reloadState);
      }
    }

  }

  /**
   * Groups the per-step state enums. ProjectConf, StartupConf and Reload share the
   * complete/incomplete/locked names.
   */
  static class State {
    enum Activation {
      COMPLETE("complete"),
      INCOMPLETE("incomplete"),
      /**
       * Takes the place of a locked value for activation. SetupGuideMessenger uses it when
       * activation was once recorded but the step is no longer done.
       */
      LICENSE_LOST("license-lost");

      final String metricName;

      Activation(String metricName) {
        this.metricName = metricName;
      }
    }

    enum ProjectConf {
      COMPLETE("complete"),
      INCOMPLETE("incomplete"),
      LOCKED("locked");

      final String metricName;

      ProjectConf(String metricName) {
        this.metricName = metricName;
      }
    }

    enum StartupConf {
      COMPLETE("complete"),
      INCOMPLETE("incomplete"),
      LOCKED("locked");

      final String metricName;

      StartupConf(String metricName) {
        this.metricName = metricName;
      }
    }

    enum Reload {
      COMPLETE("complete"),
      INCOMPLETE("incomplete"),
      LOCKED("locked");

      final String metricName;

      Reload(String metricName) {
        this.metricName = metricName;
      }
    }
  }
}

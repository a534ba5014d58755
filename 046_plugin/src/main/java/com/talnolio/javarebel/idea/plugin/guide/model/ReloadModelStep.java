/*
 * Tracks the final guide step, which becomes available once both configuration steps are DONE.
 * While not DONE it listens for reload notifications and for successful sync operations. Both are
 * routed to one StepCompleteNotificationListener, built with a callback that reports the reload
 * and sets the overall guide state to COMPLETED. Finishing the step removes both listeners and
 * marks both configuration steps DONE.
 */
package com.talnolio.javarebel.idea.plugin.guide.model;

import com.talnolio.javarebel.idea.plugin.guide.metrics.SetupGuideMessenger;
import com.talnolio.javarebel.idea.plugin.guide.model.GuideModel.Step;
import com.talnolio.javarebel.idea.plugin.guide.ui.StepCompleteNotificationListener;
import com.talnolio.jrebel.remoting.listener.SyncOperationCompletion;
import com.talnolio.jrebel.remoting.listener.SyncOperationSuccessListener;

import java.util.Map;

import org.zeroturnaround.javarebel.IDENotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationServer;

import static com.talnolio.javarebel.idea.plugin.guide.model.GuideModel.Step.PROJECT_CONFIGURATION;
import static com.talnolio.javarebel.idea.plugin.guide.model.GuideModel.Step.RELOAD;
import static com.talnolio.javarebel.idea.plugin.guide.model.GuideModel.Step.STARTUP_CONFIGURATION;
import static com.talnolio.javarebel.idea.plugin.guide.model.GuideModel.StepState.DONE;

class ReloadModelStep extends GuideModelStep {

  private final StepCompleteNotificationListener listener;
  private final SyncOperationSuccessListener syncListener;

  ReloadModelStep(SetupGuideMessenger messenger) {
    super(
      RELOAD,
      "Reload your code",
      "reload",
      "<div>1. Change something in the application code.<br/>" +
      "2. Use <b>Build > Build Project</b> to compile classes and update your application.<br/>" +
      "3. Refresh the application in the browser to see the changes!</div>",
      null,
      false
    );
    listener = new StepCompleteNotificationListener(IDENotifications.IDENotificationType.RELOAD_CALLBACK, RELOAD, () -> {
      messenger.reloadDetected();
      messenger.setGuideState(SetupGuideMessenger.OverallState.COMPLETED);
    });
    // The sync data is ignored: any successful sync is handled exactly like a reload notification
    // by running the same listener.
    syncListener = data -> {
      listener.run();
    };
  }

  @Override
  void setupListeners(StepUpdateListener stepUpdateListener) {
    // A step restored as DONE skips registration of both listeners.
    if (getState() == DONE) {
      return;
    }
    NotificationServer.addListener(listener);
    SyncOperationCompletion.getInstance().addListener(syncListener);
  }

  @Override
  StepCompletionTask onDone() {
    NotificationServer.removeListener(listener);
    SyncOperationCompletion.getInstance().removeListener(syncListener);
    // Completing both configuration steps runs their own onDone, which removes the project
    // configuration listener. If a reload happens before a configuration step was marked, that
    // step is still recorded as DONE.
    return StepCompletionTask.stepsToComplete(PROJECT_CONFIGURATION, STARTUP_CONFIGURATION);
  }

  @Override
  boolean canBeUnlocked(Map<Step, GuideModelStep> modelStepMap) {
    return modelStepMap.get(STARTUP_CONFIGURATION).getState() == DONE && modelStepMap.get(PROJECT_CONFIGURATION).getState() == DONE;
  }
}

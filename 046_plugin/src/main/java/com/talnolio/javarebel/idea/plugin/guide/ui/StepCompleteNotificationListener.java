/*
 * Turns one kind of IDE notification into completion of one guide step. type() names the
 * notification this listener handles. run() marks the step done in the GuideModel singleton and
 * then invokes the supplied callback.
 */
package com.talnolio.javarebel.idea.plugin.guide.ui;

import com.talnolio.javarebel.idea.plugin.guide.model.GuideModel;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.javarebel.IDENotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationListener;

public class StepCompleteNotificationListener implements NotificationListener {

  private final IDENotifications.IDENotificationType type;
  private final GuideModel.Step step;
  private final Listener listener;

  public StepCompleteNotificationListener(IDENotifications.IDENotificationType type,
                                          GuideModel.Step step,
                                          Listener listener) {
    this.type = type;
    this.step = step;
    this.listener = listener;
  }

  @NotNull
  @Override
  public IDENotifications.IDENotificationType type() {
    return type;
  }

  @Override
  public void run() {
    // Marking the step first means the callback already sees the step as done.
    GuideModel.getInstance().markDone(step);
    listener.onNotification();
  }

  /**
   * A single-method interface, so a method reference such as a messenger method can be passed.
   */
  public interface Listener {
    void onNotification();
  }
}

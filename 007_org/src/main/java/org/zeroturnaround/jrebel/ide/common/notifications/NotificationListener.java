package org.zeroturnaround.jrebel.ide.common.notifications;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.javarebel.IDENotifications;

/**
 * Runs when the agent sends the IDE a notification of the given type.
 */
public interface NotificationListener extends Runnable {

  @NotNull
  IDENotifications.IDENotificationType type();
}

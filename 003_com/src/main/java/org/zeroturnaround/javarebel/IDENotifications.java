package org.zeroturnaround.javarebel;

/**
 * Receiver for IDE notifications; title, message, level and type are passed as given.
 */
public interface IDENotifications {

  /**
   * Display an IDE notification.
   *
   * @param title message title
   * @param message message content
   * @param level the level of message
   * @param type   The type of notification
   */
  void notify(String title, String message, Notifier$IDENotificationLevel level, Notifier$IDENotificationType type);

}

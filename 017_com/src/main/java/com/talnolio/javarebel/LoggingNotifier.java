package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Notifier;
import org.zeroturnaround.javarebel.Notifier.IDENotificationLevel;
import org.zeroturnaround.javarebel.Notifier.IDENotificationType;

public class LoggingNotifier implements Notifier {

  /**
   * Levels are shifted: debug goes to ReloadNotifications.info, and info goes to infoEcho. warn
   * and error map directly.
   */
  public void debug(String message) {
    ReloadNotifications.info(message);
  }

  public void info(String message) {
    ReloadNotifications.infoEcho(message);
  }

  public void warn(String message) {
    ReloadNotifications.warn(message);
  }

  public void error(String message) {
    ReloadNotifications.error(message);
  }

  public void notify(String title, String message, IDENotificationLevel level, IDENotificationType type) {
    ReloadNotifications.notify(title, message, level, type);
  }
}

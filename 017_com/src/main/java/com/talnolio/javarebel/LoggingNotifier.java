package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Notifier;
import org.zeroturnaround.javarebel.Notifier.IDENotificationLevel;
import org.zeroturnaround.javarebel.Notifier.IDENotificationType;

public class LoggingNotifier implements Notifier {

  /**
   * Levels are shifted: debug goes to ReloadLog.info, and info goes to infoEcho. warn
   * and error map directly.
   */
  public void debug(String message) {
    ReloadLog.info(message);
  }

  public void info(String message) {
    ReloadLog.infoEcho(message);
  }

  public void warn(String message) {
    ReloadLog.warn(message);
  }

  public void error(String message) {
    ReloadLog.error(message);
  }

  public void notify(String title, String message, IDENotificationLevel level, IDENotificationType type) {
    ReloadLog.notify(title, message, level, type);
  }
}

/*
 * Static entry points for reload messages. Every method logs through the Core logger. The warn,
 * error and notify variants also forward the text as an IDE notification, with warn and error
 * using the title "Reload event" and the RELOAD type. info and infoEcho only log.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Notifier.IDENotificationLevel;
import org.zeroturnaround.javarebel.Notifier.IDENotificationType;

public class ReloadNotifier {
  private static final CoreLogger LOG = CoreLogger.getInstance("Core");

  public static void info(String message) {
    LOG.info(message);
  }

  public static void infoEcho(String message) {
    LOG.infoEcho(message);
  }

  public static void warnReload(String message) {
    LOG.warnEcho(message);

    sendIdeNotification("Reload event", message, IDENotificationLevel.WARN, IDENotificationType.RELOAD);
  }

  public static void errorReload(String message) {
    LOG.errorEcho(message);

    sendIdeNotification("Reload event", message, IDENotificationLevel.ERROR, IDENotificationType.RELOAD);
  }

  /**
   * The message is always logged at info-echo level; the given level and type affect only the IDE
   * notification.
   */
  public static void notifyReload(String title, String message, IDENotificationLevel level, IDENotificationType type) {
    LOG.infoEcho(message);
    sendIdeNotification(title, message, level, type);
  }

  private static void sendIdeNotification(String title, String message, IDENotificationLevel level, IDENotificationType type) {
    IdeNotifier.getInstance().sendNotification(title, message, level, type);
  }
}

/*
 * Routes reload messages to the core log and, for warnings, errors and explicit notifications,
 * also to the IDE notifier. warn and error send the fixed title "Reload event", and notify logs
 * its message at info level whatever level it forwards.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Notifier.IDENotificationLevel;
import org.zeroturnaround.javarebel.Notifier.IDENotificationType;

/**
 * Reload event logging.
 */
public class ReloadLog {
  private static final RebelLogger log = RebelLogger.getInstance("Core");

  public static void info(String msg) {
    log.info(msg);
  }

  public static void infoEcho(String msg) {
    log.infoEcho(msg);
  }

  public static void warn(String msg) {
    log.warnEcho(msg);
    notifyIde("Reload event", msg, IDENotificationLevel.WARN, IDENotificationType.RELOAD);
  }

  public static void error(String msg) {
    log.errorEcho(msg);
    notifyIde("Reload event", msg, IDENotificationLevel.ERROR, IDENotificationType.RELOAD);
  }

  public static void notify(String title, String msg, IDENotificationLevel level, IDENotificationType type) {
    log.infoEcho(msg);
    notifyIde(title, msg, level, type);
  }

  private static void notifyIde(String title, String msg, IDENotificationLevel level, IDENotificationType type) {
    IdeNotifier.getInstance().sendNotification(title, msg, level, type);
  }

}

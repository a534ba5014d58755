/*
 * Notifier that forwards each call to a static ReloadNotifier method. debug goes to
 * ReloadNotifier.info, info to infoEcho, warn to warnReload, error to errorReload, and notify to
 * notifyReload.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Notifier;
import org.zeroturnaround.javarebel.Notifier.IDENotificationLevel;
import org.zeroturnaround.javarebel.Notifier.IDENotificationType;

public class NotifierImpl implements Notifier {

  public void debug(String msg) {
    ReloadNotifier.info(msg);
  }

  public void info(String msg) {
    ReloadNotifier.infoEcho(msg);
  }

  public void warn(String msg) {
    ReloadNotifier.warnReload(msg);
  }

  public void error(String msg) {
    ReloadNotifier.errorReload(msg);
  }

  public void notify(String title,
      String message,
      IDENotificationLevel level,
      IDENotificationType type) {
    ReloadNotifier.notifyReload(title, message, level, type);
  }
}

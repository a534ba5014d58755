package com.talnolio.javarebel.idea.plugin.notifications;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationDisplayType;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationType;

/**
 * Writes JRebel messages to the IDE's event log only: its notification group shows no balloon.
 * A subtitle, where given, names the JRebel feature the message comes from and is put in front of
 * the content.
 */
public class EventLog {

  private static final String GROUP_DISPLAY_ID = "JRebel event log";

  private static final EventLog instance = new EventLog();

  private EventLog() {
    // Registers the group, so that its messages are logged and not shown as balloons.
    new NotificationGroup(GROUP_DISPLAY_ID, NotificationDisplayType.NONE, true);
  }

  public static EventLog getInstance() {
    return instance;
  }

  public void info(String title, String subtitle, String content) {
    log(title, subtitle, content, NotificationType.INFORMATION);
  }

  public void warn(String title, String content) {
    log(title, null, content, NotificationType.WARNING);
  }

  public void warn(String title, String subtitle, String content) {
    log(title, subtitle, content, NotificationType.WARNING);
  }

  public void error(String title, String subtitle, String content) {
    log(title, subtitle, content, NotificationType.ERROR);
  }

  private void log(String title, String subtitle, String content, NotificationType type) {
    String text = subtitle == null ? content : subtitle + ": " + content;
    new Notification(GROUP_DISPLAY_ID, title, text, type, null).notify(null);
  }
}

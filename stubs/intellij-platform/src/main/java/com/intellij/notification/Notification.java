// Compile-only stand-in for the IntelliJ platform class com.intellij.notification.Notification (newer than openapi 7.0.3); the IDE provides the real one.
package com.intellij.notification;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.Balloon;

import javax.swing.Icon;

public class Notification {
  private final String groupId;
  private final String title;
  private final String content;
  private final NotificationType type;
  private final NotificationListener listener;
  private Balloon balloon;
  private boolean expired;

  public Notification(String groupDisplayId, String title, String content, NotificationType type, NotificationListener listener) {
    this.groupId = groupDisplayId;
    this.title = title;
    this.content = content;
    this.type = type;
    this.listener = listener;
  }

  public String getGroupId() {
    return groupId;
  }

  public String getTitle() {
    return title;
  }

  public String getContent() {
    return content;
  }

  public NotificationType getType() {
    return type;
  }

  public NotificationListener getListener() {
    return listener;
  }

  public Icon getIcon() {
    return null;
  }

  public Balloon getBalloon() {
    return balloon;
  }

  public void setBalloon(Balloon balloon) {
    this.balloon = balloon;
  }

  public boolean isExpired() {
    return expired;
  }

  public void expire() {
    expired = true;
    if (balloon != null) {
      balloon.hide();
    }
  }

  /** Shows the notification in the IDE (event log and balloon). */
  public void notify(Project project) {
    throw new UnsupportedOperationException("provided by the IDE");
  }
}

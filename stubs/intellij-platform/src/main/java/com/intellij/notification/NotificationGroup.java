// Compile-only stand-in for the IntelliJ platform class com.intellij.notification.NotificationGroup (newer than openapi 7.0.3); the IDE provides the real one.
package com.intellij.notification;

/** Registers a notification group id with the way its notifications are displayed. */
public class NotificationGroup {
  private final String displayId;
  private final NotificationDisplayType displayType;
  private final boolean logByDefault;

  public NotificationGroup(String displayId, NotificationDisplayType displayType, boolean logByDefault) {
    this.displayId = displayId;
    this.displayType = displayType;
    this.logByDefault = logByDefault;
  }

  public String getDisplayId() {
    return displayId;
  }

  public NotificationDisplayType getDisplayType() {
    return displayType;
  }

  public boolean isLogByDefault() {
    return logByDefault;
  }
}

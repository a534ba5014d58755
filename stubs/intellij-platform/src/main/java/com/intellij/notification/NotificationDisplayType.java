// Compile-only stand-in for the IntelliJ platform class com.intellij.notification.NotificationDisplayType (newer than openapi 7.0.3); the IDE provides the real one.
package com.intellij.notification;

public enum NotificationDisplayType {
  NONE, BALLOON, STICKY_BALLOON, TOOL_WINDOW
}

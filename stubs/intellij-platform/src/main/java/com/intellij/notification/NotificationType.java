// Compile-only stand-in for the IntelliJ platform class com.intellij.notification.NotificationType (newer than openapi 7.0.3); the IDE provides the real one.
package com.intellij.notification;

public enum NotificationType {
  INFORMATION, WARNING, ERROR
}

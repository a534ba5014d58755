// Compile-only stand-in for the IntelliJ platform class com.intellij.notification.NotificationListener (newer than openapi 7.0.3); the IDE provides the real one.
package com.intellij.notification;

import javax.swing.event.HyperlinkEvent;

public interface NotificationListener {
  void hyperlinkUpdate(Notification notification, HyperlinkEvent event);
}

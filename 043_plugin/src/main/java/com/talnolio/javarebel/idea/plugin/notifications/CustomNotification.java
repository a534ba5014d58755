package com.talnolio.javarebel.idea.plugin.notifications;

/**
 * A notification with its own window, shown through the popup queue of {@link PopupManager}
 * instead of a balloon.
 */
public interface CustomNotification {

  /** Told when the notification window is closed. */
  interface NotificationListener {
    void onClose();
  }

  void showNotification();

  void addListener(NotificationListener listener);
}

/*
 * Ties a StatsFileWatcher thread to the notifications flag in the JRebel settings. initComponent
 * applies the stored settings, startOrStopNotifications reapplies new ones, and disposeComponent
 * stops the watcher when the application component is torn down.
 */
package com.talnolio.javarebel.idea.plugin.notifications;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ApplicationComponent;
import com.talnolio.javarebel.idea.plugin.settings.JRebelSettings;
import com.talnolio.javarebel.idea.plugin.settings.JRebelSettingsComponent;

import org.jetbrains.annotations.NotNull;

public class StatsNotificationComponent implements ApplicationComponent {

  StatsFileWatcher watcher;

  public static StatsNotificationComponent getInstance() {
    return ApplicationManager.getApplication().getComponent(StatsNotificationComponent.class);
  }

  @NotNull
  public String getComponentName() {
    return "JRebel Stats Notification";
  }

  /**
   * Starts watcher thread
   */
  public void initComponent() {
    startOrStopNotifications(JRebelSettingsComponent.getInstance().getState());
  }

  public void disposeComponent() {
    stopNotificationThread();
  }

  private void startNotificationThread() {
    // Disposes any watcher from an earlier start before the field is replaced, so that watcher is
    // not left behind undisposed.
    stopNotificationThread();
    watcher = new StatsFileWatcher();
    watcher.start();
  }

  public void stopNotificationThread() {
    if (watcher != null) watcher.dispose();
  }

  public void startOrStopNotifications(JRebelSettings settings) {
    if (settings.getNotifications()) {
      startNotificationThread();
    } else {
      stopNotificationThread();
    }
  }
}

/*
 * Runs at most one StatsFileWatcher, started or stopped by the plugin's notifications setting.
 * initComponent applies the saved settings, startOrStopNotifications applies changed ones, and
 * disposeComponent stops the watcher. The watcher field is the only state, and it is null while
 * nothing runs.
 */
package com.talnolio.javarebel.idea.plugin.notifications;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ApplicationComponent;
import com.talnolio.javarebel.idea.plugin.PluginSettings;
import com.talnolio.javarebel.idea.plugin.PluginSettingsComponent;

import org.jetbrains.annotations.NotNull;

public class StatsNotificationComponent implements ApplicationComponent {
  StatsFileWatcher watcher;

  public static StatsNotificationComponent getInstance() {
    return (StatsNotificationComponent) ApplicationManager.getApplication().getComponent(StatsNotificationComponent.class);
  }

  @NotNull
  public String getComponentName() {
    return "JRebel Stats Notification";
  }

  public void initComponent() {
    // invoked after application components instantiation
    startOrStopNotifications(PluginSettingsComponent.getInstance().getState());
  }

  public void disposeComponent() {
    stopNotificationThread();
  }

  private void startNotificationThread() {
    // Disposing the old watcher first means a repeated start with notifications still on replaces
    // it instead of leaving two running.
    stopNotificationThread();
    watcher = new StatsFileWatcher();
    watcher.start();
  }

  public void stopNotificationThread() {
    if (watcher != null) {
      watcher.dispose();
      watcher = null;
    }
  }

  public void startOrStopNotifications(PluginSettings state) {
    if (state.isNotifications()) {
      startNotificationThread();
    }
    else {
      stopNotificationThread();
    }
  }

}

package com.talnolio.javarebel.idea.plugin.notifications;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ApplicationComponent;
import com.talnolio.javarebel.idea.plugin.PluginSettings;
import com.talnolio.javarebel.idea.plugin.PluginSettingsComponent;

import org.jetbrains.annotations.NotNull;

/**
 * Application component that keeps a LicenseWatcher running while notifications are enabled in the
 * plugin settings.
 */
public class LicenseNotificationComponent implements ApplicationComponent {

  LicenseWatcher watcher;

  public static LicenseNotificationComponent getInstance() {
    return ApplicationManager.getApplication().getComponent(LicenseNotificationComponent.class);
  }

  public void initComponent() {
    // invoked after application components instantiation
    startOrStopNotifications(PluginSettingsComponent.getInstance().getState());
  }

  public void disposeComponent() {
  }

  @NotNull
  public String getComponentName() {
    return "JRebel License Notifications";
  }

  /**
   * A true notifications flag creates and starts a new watcher on every call. A false flag
   * disposes the current watcher, if there is one.
   */
  public void startOrStopNotifications(PluginSettings state) {
    if (state.isNotifications()) {
      startNotificationThread();
    }
    else {
      stopNotificationThread();
    }
  }

  /**
   * Does nothing if no watcher was ever started.
   */
  private void stopNotificationThread() {
    if (watcher != null) {
      watcher.dispose();
    }
  }

  private void startNotificationThread() {
    watcher = new LicenseWatcher();
    watcher.start();
  }
}

/*
 * Ties a LicenseWatcher thread to the notifications flag in the JRebel settings. initComponent
 * applies the stored settings at startup, and startOrStopNotifications can be called again with
 * new settings to either create and start a fresh watcher or dispose the current one.
 */
package com.talnolio.javarebel.idea.plugin.notifications;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ApplicationComponent;
import com.talnolio.javarebel.idea.plugin.settings.JRebelSettings;
import com.talnolio.javarebel.idea.plugin.settings.JRebelSettingsComponent;

import org.jetbrains.annotations.NotNull;

public class LicenseNotificationComponent implements ApplicationComponent {

  LicenseWatcher watcher;

  public static LicenseNotificationComponent getInstance() {
    return ApplicationManager.getApplication().getComponent(LicenseNotificationComponent.class);
  }

  /**
   * Starts watcher thread
   */
  public void initComponent() {
    startOrStopNotifications(JRebelSettingsComponent.getInstance().getState());
  }

  public void disposeComponent() {
  }

  @NotNull
  public String getComponentName() {
    return "JRebel License Notifications";
  }

  public void startOrStopNotifications(JRebelSettings settings) {
    if (settings.getNotifications()) {
      startNotificationThread();
    } else {
      stopNotificationThread();
    }
  }

  private void stopNotificationThread() {
    // The watcher stays null when notifications were off from startup, so there may be nothing to
    // dispose.
    if (watcher != null) watcher.dispose();
  }

  private void startNotificationThread() {
    watcher = new LicenseWatcher();
    watcher.start();
  }
}

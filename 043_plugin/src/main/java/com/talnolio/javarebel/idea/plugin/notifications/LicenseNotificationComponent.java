/*
 * Application component that, at startup, reads the saved JRebel settings and, when notifications
 * are enabled, runs a LicenseWatcher on its own worker thread, off the calling thread.
 */
package com.talnolio.javarebel.idea.plugin.notifications;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ApplicationComponent;
import com.talnolio.javarebel.idea.plugin.settings.JRebelSettings;
import com.talnolio.javarebel.idea.plugin.settings.JRebelSettingsState;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.jetbrains.annotations.NotNull;

public class LicenseNotificationComponent implements ApplicationComponent {

  /**
   * There is one worker thread per component, so repeated checks queue and run one after another
   * rather than in parallel.
   */
  private Executor exec = Executors.newSingleThreadExecutor();

  public static LicenseNotificationComponent getInstance() {
    return (LicenseNotificationComponent) ApplicationManager.getApplication().getComponent(LicenseNotificationComponent.class);
  }

  @Override
  public void initComponent() {
    checkLicense(JRebelSettingsState.getSettings());
  }

  @Override
  public void disposeComponent() {
  }

  @NotNull
  @Override
  public String getComponentName() {
    return "JRebel License Notifications";
  }

  /**
   * Settings must not be null; with notifications off, nothing is scheduled.
   */
  public void checkLicense(JRebelSettings settings) {
    if (settings.getNotifications()) {
      checkLicense();
    }
  }

  private void checkLicense() {
    exec.execute(new LicenseWatcher());
  }
}

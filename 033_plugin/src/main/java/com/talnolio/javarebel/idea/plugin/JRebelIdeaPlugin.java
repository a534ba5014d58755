/*
 * Starts the JRebel integration when the IDE application starts. It sets up logging, installation
 * storage, balloon rendering of user notifications and license watching, and suspends new license
 * notifications until the IDE seems idle. A background thread in IntellijStartup waits until ten
 * seconds pass with no project being opened, then resumes them. License changes reload the JRebel
 * configuration from the stored rebel path, and the listener added in initComponent is removed in
 * disposeComponent.
 */
package com.talnolio.javarebel.idea.plugin;

import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManager;
import com.intellij.openapi.components.ApplicationComponent;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.project.ProjectManagerAdapter;
import com.talnolio.javarebel.idea.plugin.activation.JRebelIntegration;
import com.talnolio.javarebel.idea.plugin.logger.Log;
import com.talnolio.javarebel.idea.plugin.notifications.LicenseWatcher;
import com.talnolio.javarebel.idea.plugin.notifications.PersistentSettings;
import com.talnolio.javarebel.idea.plugin.notifications.PersistentSettingsManager;
import com.talnolio.javarebel.idea.plugin.notifications.popup.styled.IdeaBalloon;
import com.talnolio.javarebel.idea.plugin.settings.JRebelSettingsState;
import com.talnolio.jrebel.ide.common.IdeStorage;

import java.io.File;
import java.util.concurrent.Executors;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;
import org.zeroturnaround.jrebel.ide.common.notifications.LicenseNotifier;
import org.zeroturnaround.jrebel.ide.common.notifications.Notification;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotificationRenderer;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.ui.activation.IDEContextType;

public class JRebelIdeaPlugin
    implements ApplicationComponent, Watcher.Listener {
  private static final Log log = Log.getInstance("Intellij UI");

  public void initComponent() {
    log.debug("JRebelIdeaPlugin initComponent()");
    // The constructor registers for project-open events and starts the waiting thread; its
    // ten-second deadline counts from this point.
    new IntellijStartup();
    // Logging is configured before the remaining setup, so later steps log at the chosen level.
    initLogging();

    IdeStorage.setInstanceStorage(new IntelliJInstallation());

    // setup notifications
    IdeaBalloon.init();
    // Notifications handed to this renderer are shown as IDE balloons.
    UserNotifications.getInstance().addUserNotificationRenderer(new UserNotificationRenderer() {

      @Override
      public void renderNotification(final UserNotifications source,
                                     final Notification notification) {
        IdeaBalloon.show(notification);
      }
    });

    // Only onIdeProbablyFinishedLoading resumes them, so new license notifications stay suspended
    // until the startup thread judges loading finished.
    LicenseNotifier.suspendNewNotifications();

    LicenseNotifier.init(IDEContextType.IDEA, JRebelIntegration.getInstance());

    // Registers licenseStatusChanged; disposeComponent removes it again.
    Watcher.listenForLicenseChange(this);

    LicenseWatcher.checkIfLicenseIsAboutToExpireAsync();

    // remember when jrebel was launched the first time
    JRebelClientSettings.setFirstInstallTimestamp();

    log.debug("JRebelIdeaPlugin initComponent() done");
  }

  @Override
  public void disposeComponent() {
    log.debug("JRebelIdeaPlugin disposeComponent()");
    Watcher.removeLicenseChangeListener(this);
  }

  @NotNull
  @Override
  public String getComponentName() {
    return "JRebelIdeaPlugin";
  }

  public static IdeaPluginDescriptor pluginDescriptor() {
    return PluginManager.getPlugin(PluginId.getId("JRebelPlugin"));
  }

  /*
   * return version of this plugin or the string "null"
   * if the plugin descriptor can't be found
   */
  public static String getVersion() {
    IdeaPluginDescriptor plugin = pluginDescriptor();
    return plugin != null ? plugin.getVersion() : "null";
  }

  @Override
  public void licenseStatusChanged(LicensingStatus newStatus) {
    // Each status change reloads the default JRebel configuration from the rebel path in settings;
    // the new status value itself is not used.
    JRebelConfiguration.getDefault().reinit(new File(JRebelSettingsState.getRebelPath()));
  }

  /**
   * The level from rebel.idea.log.level in jrebel.properties wins over the persisted IDE setting,
   * which defaults to 4. Because -1 means not set, a non-numeric property or a property of -1
   * falls through to the IDE setting. If the settings are unavailable too, the current level is
   * left unchanged.
   */
  private void initLogging() {
    int logLevel = -1;
    // Try jrebel.properties value first
    String jrebelPropertiesLogLevel = JRebelConfiguration.getDefault().getCustomProperty("rebel.idea.log.level");
    if (jrebelPropertiesLogLevel != null) {
      log.info("Log level from jrebel.properties: rebel.idea.log.level=" + jrebelPropertiesLogLevel);
      try {
        logLevel = Integer.parseInt(jrebelPropertiesLogLevel);
      } catch (NumberFormatException e) {
        log.error("Value of rebel.idea.log.level in jrebel.properties must be numeric");
      }
    }
    // Try intellij preferences after
    if (logLevel == -1) {
      PersistentSettings settings = PersistentSettingsManager.getInstance().getState();
      if (settings != null) {
        Integer preferredIdeLogging = settings.getLogLevel();
        if (preferredIdeLogging == null) {
          // The default is written into the persistent settings, so later reads find it.
          settings.setLogLevel(4);
        }
        logLevel = settings.getLogLevel();
        log.info("Log level is configured to " + logLevel);
      } else {
        log.error("Settings component not yet available");
      }
    }
    if (logLevel != -1) {
      Log.setLogLevel(logLevel);
    }

  }

  private void onIdeProbablyFinishedLoading() {
    log.debug("JRebelIdeaPlugin IDE seems to have finished loading");
    LicenseNotifier.resumeNewNotifications();
  }

  /**
   * Estimates when IDE startup is over. The deadline moves to ten seconds from now when the thread
   * starts and on each project open, and loading counts as finished once the clock passes it.
   */
  private class IntellijStartup extends ProjectManagerAdapter {
    /**
     * Time after which IDE loading is assumed to be finished
     */
    private long finishLoadingAt = System.currentTimeMillis() + (1000 * 10);

    public IntellijStartup() {
      ProjectManager.getInstance().addProjectManagerListener(this);
      // Polls every five seconds. Example: the thread starts at 0s with a deadline of 10s, then a
      // project opens at 8s and moves it to 18s. Checks at 0, 5, 10 and 15s fail, the check at
      // about 20s passes, and notifications resume then.
      Executors.newSingleThreadExecutor().execute(new Runnable() {

        @Override
        public void run() {
          Thread.currentThread().setName("rebel-intellij-startup");
          log.debug("JRebelIdeaPlugin start waiting");
          delayMore();
          boolean loaded = isDelayedLoadingProbablyFinished();
          while (!loaded) {
            try {
              log.debug("JRebelIdeaPlugin wait loading");
              Thread.sleep(5000);
            } catch (InterruptedException e) {
              log.error(e);
            }
            loaded = isDelayedLoadingProbablyFinished();
          }
          onIdeProbablyFinishedLoading();
        }
      });
    }

    /**
     * Synchronized with delayMore because the project listener writes the deadline while the
     * startup thread reads it.
     */
    private synchronized boolean isDelayedLoadingProbablyFinished() {
      return System.currentTimeMillis() > finishLoadingAt;
    }

    @Override
    public void projectOpened(Project project) {
      delayMore();
    }

    private synchronized void delayMore() {
      log.debug("JRebelIdeaPlugin projectOpened()");
      finishLoadingAt = System.currentTimeMillis() + (1000 * 10);
    }
  }

}
